package com.altatix.client.request

/** A question asked in the chat, with what the editor pointed at and any attached media. */
data class ChatRequest(
    val message: String,
    val conversationId: String? = null,
    val requestId: String? = null,
    val agent: String? = null,
    val model: String? = null,
    val thinking: String? = null,
    val context: ChatContextRequest? = null,
    val attachments: List<MediaAttachment> = emptyList(),
)
