package com.altatix.assistant.tool

import com.altatix.chatagent.ToolFailure
import com.altatix.client.response.FlowNode
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.SymbolRef

/**
 * Resolves what a tool parameter names to an index id. The parameter asks for a symbol_id (carried
 * in the question's context) but a name or a location is accepted too. An id that does not resolve
 * falls through to the same lookup as a name or a location.
 */
object SymbolRefs {
    /**
     * The accepted forms, for parameter descriptions.
     */
    const val HOW = "its symbol_id when the question's context gave one, " +
        "else `path/File.kt:42` (a line inside it) or `Owner.name`"

    /**
     * A function by whichever form it came in.
     */
    suspend fun function(
        workspace: WorkspaceManager,
        ref: String,
    ): FlowNode {
        // The trimmed ref is tried as an exact id first, so an id never goes through name or
        // location matching.
        workspace.node(ref.trim())?.let { return it }
        // methodsOnly limits the match to functions.
        val id = SymbolRef.id(workspace, ref, methodsOnly = true)
        val node = id?.let { workspace.node(it) }
        // The failure repeats the accepted forms so the next call can use one of them.
        return node ?: throw ToolFailure(
            "The index has no function for \"${ref.trim()}\".",
            "name it by $HOW.",
        )
    }

    /**
     * A type by whichever form it came in, when it is indexed. Otherwise the reference itself,
     * trimmed.
     */
    suspend fun type(
        workspace: WorkspaceManager,
        ref: String,
    ): String = SymbolRef.id(workspace, ref, methodsOnly = false) ?: ref.trim()
}
