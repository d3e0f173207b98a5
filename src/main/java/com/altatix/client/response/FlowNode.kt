package com.altatix.client.response

/** A function of the code index, at lines [startLine]..[endLine] of [file]; [owner] is its type or file. */
data class FlowNode(
    val id: String,
    val owner: String,
    val label: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val language: String,
)

/** The folder's files (relative, '/'), [truncated] past a bound. */
data class TreeResponse(val files: List<String>, val truncated: Boolean)

/** One written edit: [removed] lines replaced by [inserted] at [startLine]; [version] is the file's version after it. */
data class EditResponse(
    val id: String,
    val file: String,
    val created: Boolean,
    val startLine: Int,
    val removed: List<String>,
    val inserted: List<String>,
    val version: Long,
)
