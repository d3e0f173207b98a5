package com.altatix.assistant.agent

import com.altatix.ai.AiFailure
import com.altatix.chatagent.Agent

/**
 * The chat panel's set of agents: the general [chat] agent, the optional [demo]
 * agent, and any [more]. [all] is what the menu lists. An omitted, empty, or
 * [ASSISTANT] id means the general chat; [of] never falls back silently, so a
 * stale or mistyped id fails loudly instead of chatting in the wrong place.
 */
class Agents(
    val chat: ChatAgent,
    val demo: DemoAgent? = null,
    val more: List<Agent> = emptyList(),
) {
    /** All agents [of] accepts — the menu entries, in order. */
    val all: List<Agent> = listOfNotNull(chat, demo) + more

    /**
     * The agent named by [id]; the general one when none is named. Fails loudly
     * on a stale or mistyped id, so nothing silently chats in the wrong place.
     */
    fun of(id: String?): Agent = when {
        // The general id is matched before the list search, so an empty id, which no agent
        // carries, still reaches chat.
        id.isNullOrEmpty() || id == ASSISTANT -> chat
        else -> all.find { it.id == id }
            ?: throw AiFailure(
                "AI_UNKNOWN_AGENT",
                "There is no agent \"$id\"; use ${all.joinToString { it.id }}.",
            )
    }

    /**
     * ASSISTANT is also the id ChatAgent reports, so a lookup by it and the menu entry agree.
     */
    companion object {
        /** The id of the general agent. */
        const val ASSISTANT = "assistant"
    }
}
