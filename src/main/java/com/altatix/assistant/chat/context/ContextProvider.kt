package com.altatix.assistant.chat.context

/** Contributed to the prompt when a question names something it can read. */
interface ContextProvider {
    /** Identifies this provider. */
    val id: String

    /** The section this contributes for the turn, or null when the question's context lacks it. */
    suspend fun provide(asked: Asked): ContextSection?
}
