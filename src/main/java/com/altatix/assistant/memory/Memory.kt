package com.altatix.assistant.memory

/**
 * One fact the assistant was asked to remember about a folder.
 *
 * A memory is a note, not an instruction channel: it cannot switch edits on, and what it
 * claims about the code may have gone stale.
 */
data class Memory(
    val id: String,
    val workspace: String,
    val text: String,
    val author: String,
    val createdAt: Long,
) {
    companion object {
        /**
         * Values for the author column, both within its 12 characters.
         */
        const val USER = "user"
        const val ASSISTANT = "assistant"
    }
}
