package com.altatix.client.response

import com.altatix.client.request.MediaAttachment
import com.altatix.client.request.ReviewContextRequest

/** A stored chat message as the front end shows it. */
data class MessageResponse(
    val id: String,
    val role: String,
    val content: String,
    val createdAt: String,
    val turnId: String,
    val disposition: String,
    val toolCalls: List<ToolCallResponse>,
    val widgets: List<WidgetResponse>,
    val citations: List<CitationResponse>,
    val context: ChatContextResponse?,
    val model: String?,
    val snapshot: String?,
    val usage: TurnUsageResponse?,
    val attachments: List<MediaAttachment> = emptyList(),
)

/** A citation marker of an answer, e.g. "S1", and the tool call and code it points at. */
data class CitationResponse(val marker: String, val tool: String, val title: String, val locations: List<CodeLocation>)

/** What a question was about, as stored with it; [agent] is set for agents other than chat. */
data class ChatContextResponse(
    val file: String? = null,
    val line: Int? = null,
    val symbolId: String? = null,
    val symbolLabel: String? = null,
    val review: ReviewContextRequest? = null,
    val agent: String? = null,
)
