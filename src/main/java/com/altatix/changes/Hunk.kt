/*
 * Parses a unified diff into hunks and records, for each one, the base and head line numbers it
 * removed and added. A range of lines can then be tested against a hunk's span on either side.
 */
package com.altatix.changes

/** One hunk of a unified diff: its [lines], the base lines it [removed] and the head lines it [added]. */
internal class Hunk(private val oldStart: Int, private val oldCount: Int, private val newStart: Int, private val newCount: Int) {
    val lines = mutableListOf<String>()
    val removed = mutableListOf<Int>()
    val added = mutableListOf<Int>()
    val text get() = lines.joinToString("\n")

    /** Whether it overlaps lines [start]..[end] of base ([atBase]) or head. */
    fun touches(atBase: Boolean, start: Int, end: Int): Boolean {
        val first = if (atBase) oldStart else newStart
        val last = first + maxOf(if (atBase) oldCount else newCount, 1) - 1
        return first <= end && last >= start
    }

    companion object {
        private val HEADER = Regex("""^@@ -(\d+)(?:,(\d+))? \+(\d+)(?:,(\d+))? @@""")

        fun parse(diff: String): List<Hunk> {
            val hunks = mutableListOf<Hunk>()
            var old = 0
            var new = 0
            for (line in diff.trimEnd('\n').lines()) {
                val header = HEADER.find(line)
                if (header != null) {
                    val (a, b, c, d) = header.destructured
                    old = a.toInt()
                    new = c.toInt()
                    // Counts left out of the header default to 1; for example, "@@ -3 +3,2 @@"
                    // gives oldCount 1 and newCount 2.
                    hunks += Hunk(old, b.ifEmpty { "1" }.toInt(), new, d.ifEmpty { "1" }.toInt())
                }
                val hunk = hunks.lastOrNull() ?: continue
                hunk.lines += line
                when {
                    // Header lines and "\" markers are kept in the text but move neither counter;
                    // context lines advance both. Lines before the first header were skipped
                    // above.
                    header != null || line.startsWith("\\") -> {}
                    line.startsWith("-") -> hunk.removed += old++
                    line.startsWith("+") -> hunk.added += new++
                    else -> { old++; new++ }
                }
            }
            return hunks
        }
    }
}
