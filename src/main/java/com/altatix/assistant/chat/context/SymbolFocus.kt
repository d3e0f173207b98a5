package com.altatix.assistant.chat.context

import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.CodeExcerpt

/**
 * Context for the symbol the user has selected: the function's code, around the
 * requested line if one is given, followed by its callers and callees.
 *
 * Gives nothing when the request names no symbol or the symbol is not in the graph.
 */
class SymbolFocus(private val workspace: WorkspaceManager) : ContextProvider {

    override val id = "symbol"

    private val calls = SymbolCalls(workspace)

    override suspend fun provide(asked: Asked): ContextSection? {
        // With no context, no symbol, or a symbol missing from the graph, this provider adds
        // nothing.
        val context = asked.context ?: return null
        val symbolId = context.symbolId ?: return null
        val node = workspace.node(symbolId) ?: return null
        val window = CodeExcerpt.function(workspace, node, context.line) ?: return ContextSection("")
        val map = calls.describe(node)
        // The seen locations cover both the excerpt's lines and every caller and callee location
        // the call map mentions.
        return ContextSection(
            text = buildString {
                appendLine("The user is looking at ${node.owner}.${node.label} (symbol_id=${node.id}), ${node.file}:${node.startLine}-${node.endLine}:")
                appendLine(window.text)
                appendLine()
                append(map.text)
            },
            seen = window.shown + map.seen,
        )
    }
}
