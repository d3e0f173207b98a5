package com.altatix.assistant.chat

import com.altatix.ai.session.RunawayGuard

/**
 * Condenses a question and the answer to it into one short block. Each part is cut off at its start, so one reply over
 * the limit does not crowd out the rest.
 */
object Exchange {
    private const val OPENING = 1_500
    private const val GUARD = 4_000

    fun text(question: String, answer: String): String =
        "USER: ${opening(question)}\n\nASSISTANT: ${opening(answer)}"

    /**
     * The start of [text]. A long text that has to be cut off keeps its paragraphs whole and does not take one more
     * that would carry it past the limit. The first paragraph is always kept, however long, and [RunawayGuard] bounds
     * what is shown.
     */
    fun opening(text: String): String {
        val whole = text.trim()
        if (whole.length <= OPENING) return whole
        val paragraphs = whole.split(BLANK_LINES).filter { it.isNotBlank() }
        var kept = 0
        var used = 0
        // The first paragraph is taken whatever its length, and later ones only while the running
        // total stays within OPENING.
        while (kept < paragraphs.size && (kept == 0 || used + paragraphs[kept].length <= OPENING)) {
            // Counts the two-character separator that joinToString puts back. With paragraphs of
            // 1,000 and 600, used reaches 1,002 and 1,602 passes 1,500, so only one is kept.
            used += paragraphs[kept].length + 2
            kept += 1
        }
        val shown = RunawayGuard.lines(paragraphs.take(kept).joinToString("\n\n"), GUARD, "It is the opening of a longer message.")
        val left = paragraphs.size - kept
        return if (left == 0) shown else "$shown\n[Not shown: $left more paragraph${if (left == 1) "" else "s"} of this message.]"
    }

    private val BLANK_LINES = Regex("\\n\\s*\\n")
}
