package com.altatix.assistant.chat

/** A saved conversation: its title, the workspace it ran against, when it last changed. */
data class Conversation(
    val id: String,
    val workspace: String,
    val title: String,
    val summary: String?,
    val summaryThrough: Long?,
    val createdAt: Long,
    val updatedAt: Long,
)
