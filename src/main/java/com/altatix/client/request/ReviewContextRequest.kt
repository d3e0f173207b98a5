package com.altatix.client.request

/** A review range [base]..[head], and the lines selected in one of its files. */
data class ReviewContextRequest(
    val base: String,
    val head: String,
    val file: String? = null,
    val side: String? = null,
    val startLine: Int? = null,
    val endLine: Int? = null,
    val caseId: String? = null,
)
