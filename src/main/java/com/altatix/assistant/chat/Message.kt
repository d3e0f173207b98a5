package com.altatix.assistant.chat

import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.ChatContextResponse
import com.altatix.client.response.ToolCallResponse
import com.altatix.client.response.WidgetResponse

/** One chat message. */
data class Message(
    val id: String,
    val conversationId: String,
    /** Groups the user's message with its assistant reply(ies). */
    val turnId: String,
    /** [USER] or [ASSISTANT]. */
    val role: String,
    val content: String,
    val disposition: String = Disposition.NORMAL,
    val toolCalls: List<ToolCallResponse> = emptyList(),
    val widgets: List<WidgetResponse> = emptyList(),
    val context: ChatContextResponse? = null,
    val model: String? = null,
    val snapshot: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    /** Media attached to the message. */
    val attachments: List<MediaAttachment> = emptyList(),
) {
    /**
     * Values for [role]. It is a plain String, so this class does not reject other values; any
     * check against these constants must compare them exactly, in lower case.
     */
    companion object {
        const val USER = "user"
        const val ASSISTANT = "assistant"
    }
}
