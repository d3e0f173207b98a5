package com.altatix.client.response

/**
 * One event of a turn's stream: conversation, status, text_delta, text, tool_call_started,
 * tool_call_completed, widget, message, error or done.
 */
data class ChatEvent(
    val type: String,
    val turnId: String? = null,
    val conversation: ConversationResponse? = null,
    val text: String? = null,
    val round: Int? = null,
    val offset: Int? = null,
    val toolCall: ToolCallResponse? = null,
    val widget: WidgetResponse? = null,
    val message: MessageResponse? = null,
    val error: ErrorResponse? = null,
)

/** A failure shown to the user. */
data class ErrorResponse(val code: String, val message: String?)
