package com.altatix.client.response

/** A tool call of an answer: what it asked, its result, and the code it showed ([sourceId] when citable). */
data class ToolCallResponse(
    val id: String,
    val name: String,
    val title: String,
    val input: String,
    val output: String? = null,
    val successful: Boolean? = null,
    val summary: String? = null,
    val sourceId: String? = null,
    val locations: List<CodeLocation> = emptyList(),
)

/** Lines [startLine]..[endLine] of [file]; [label] names what they hold (a symbol, a table). */
data class CodeLocation(val file: String, val startLine: Int, val endLine: Int, val label: String? = null)
