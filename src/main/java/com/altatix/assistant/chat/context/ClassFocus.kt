/*
 * Looks up the class info for the context's symbol id and wraps DescribeClassTool's description in
 * a prompt section. A missing context, symbol id or class info yields null, letting a FirstOf try
 * its next provider.
 */
package com.altatix.assistant.chat.context

import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.DescribeClassTool

/**
 * The class the user is looking at, as the index describes it: members by signature, not
 * their bodies.
 */
class ClassFocus(private val workspace: WorkspaceManager) : ContextProvider {
    override val id = "class"

    override suspend fun provide(asked: Asked): ContextSection? {
        val context = asked.context ?: return null
        val symbolId = context.symbolId ?: return null
        val info = workspace.classInfo(symbolId) ?: return null
        val described = DescribeClassTool.describe(info)
        // seen passes on the locations the description reports as shown.
        return ContextSection(
            "The user is looking at the ${info.symbol.kind} ${info.symbol.name} " +
                "(symbol_id=$symbolId). From the index:\n${described.text}\n" +
                "Members are listed by signature, not shown: read a member's lines in its file for its body.",
            seen = described.shown,
        )
    }
}
