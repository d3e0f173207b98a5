package com.altatix.assistant.chat.context

import com.altatix.workspace.WorkspaceManager

/**
 * "Where in my code does this come from."
 *
 * A keyword search run before the turn, for agents that search first, when a workspace is open.
 */
class SearchContext(
    private val workspace: WorkspaceManager,
    private val search: suspend (Asked) -> String,
) : ContextProvider {
    override val id = "search"

    override suspend fun provide(asked: Asked): ContextSection? {
        // The search runs only with an open workspace root and an agent that searches first. Its
        // result is passed on even when empty.
        if (workspace.root == null || !asked.turn.agent.searchesFirst) return null
        val text = search(asked)

        return ContextSection(text)
    }
}
