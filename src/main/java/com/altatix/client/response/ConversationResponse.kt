package com.altatix.client.response

/** A conversation of the open folder; times are ISO instants. */
data class ConversationResponse(
    val id: String,
    val title: String,
    val createdAt: String,
    val updatedAt: String,
    val summaryThrough: String?,
)

/** A conversation with its messages; [streaming] is the turn still being written. */
data class ConversationDetailResponse(
    val conversation: ConversationResponse,
    val messages: List<MessageResponse>,
    val streaming: String?,
    val summary: String?,
)

/** Questions the user may ask next. */
data class FollowUpsResponse(val suggestions: List<String>)

/** One thing the assistant remembers about the folder. */
data class MemoryResponse(val id: String, val text: String, val author: String, val createdAt: String)
