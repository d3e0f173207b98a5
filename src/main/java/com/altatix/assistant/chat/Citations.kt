package com.altatix.assistant.chat

import com.altatix.client.response.CitationResponse
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.ToolCallResponse

/** The source markers of a turn's reads, and the check of an answer's citations. */
object Citations {
    private val MARKER = Regex("\\[(S\\d+)]")
    private val LINE = Regex("(?<![\\w/.-])((?:[\\w.-]+/)*[\\w-]+(?:\\.[\\w-]+)*\\.[A-Za-z]\\w*):(\\d+)(?:[-–](\\d+))?")

    /** What a bad citation is marked with. */
    const val UNVERIFIED = " (unverified)"

    /** The citable marker of the [n]-th source read of a turn. */
    fun sourceId(n: Int): String = "S$n"

    /**
     * The answer with each citation it cannot back marked [UNVERIFIED]: a marker that names no
     * successful source call of the turn, a file:line in no location [seen] and no [indexed] file,
     * or, with [lines], whose lines do not exist.
     */
    suspend fun verify(
        text: String,
        calls: List<ToolCallResponse>,
        seen: List<CodeLocation>,
        lines: (suspend (String, Int, Int) -> Boolean)?,
        indexed: suspend (String) -> Boolean,
    ): String {
        val sources = calls.filter { it.successful == true }.mapNotNull { it.sourceId }.toSet()
        val bad = mutableListOf<IntRange>()
        MARKER.findAll(text).filter { it.groupValues[1] !in sources }.forEach { bad += it.range }
        for (match in LINE.findAll(text)) {
            val file = match.groupValues[1].removePrefix("./")
            val start = match.groupValues[2].toInt()
            val end = match.groupValues[3].toIntOrNull() ?: start
            val known = seen.any { (it.file == file || it.file.endsWith("/$file")) && start >= it.startLine && end <= it.endLine } ||
                indexed(file)
            if (!known || (lines != null && !lines(file, start, end))) bad += match.range
        }
        if (bad.isEmpty()) return text
        return buildString {
            var from = 0
            bad.sortedBy { it.first }.forEach {
                append(text, from, it.last + 1).append(UNVERIFIED)
                from = it.last + 1
            }
            append(text, from, text.length)
        }
    }

    /** The markers an answer uses, each with the successful call it names. */
    fun of(content: String, toolCalls: List<ToolCallResponse>): List<CitationResponse> =
        MARKER.findAll(content).map { it.groupValues[1] }.distinct().mapNotNull { marker ->
            toolCalls.firstOrNull { it.sourceId == marker && it.successful == true }
                ?.let { CitationResponse(marker = marker, tool = it.name, title = it.title, locations = it.locations) }
        }.toList()
}
