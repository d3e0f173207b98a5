package com.altatix.assistant.chat

/** A review conversation on a diff range, with its question and answer exchanges. */
data class ReviewThread(
    val conversationId: String,
    val base: String,
    val head: String,
    val file: String?,
    val side: String?,
    val startLine: Int?,
    val endLine: Int?,
    val caseId: String?,
    val exchanges: List<ReviewExchange>,
    /** Summary of the older exchanges, or null when there is none. */
    val summary: String? = null,
    /** How many exchanges the summary covers. */
    val summarized: Int = 0,
)
