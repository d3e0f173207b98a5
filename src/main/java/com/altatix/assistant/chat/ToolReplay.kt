package com.altatix.assistant.chat

import com.altatix.client.response.ToolCallResponse

/**
 * Rewrites an earlier turn's stored tool output for the model to read again. Long outputs
 * from earlier turns are cut down to their index lines.
 */
object ToolReplay {

    // Outputs up to this many characters replay whole.
    const val WHOLE = 600

    /**
     * The last turn's output always replays whole. Older outputs over WHOLE characters are cut to
     * their index lines.
     */
    fun render(call: ToolCallResponse, latest: Boolean): String {
        val output = call.output.orEmpty().trim()
        val body = if (output.length <= WHOLE || latest) {
            output
        } else {
            val kept = index(output)
            // The note is added only when the index dropped something. An output made only of
            // index lines replays as it is.
            if (kept.length < output.length) {
                "$kept\n(The code under each line is left out: read it again by its file and lines.)"
            } else {
                kept
            }
        }
        // Empty when the call has no sourceId.
        val version = call.sourceId?.let { " ($it then; not citable now)" }.orEmpty()
        return "[Earlier result of ${call.name}$version: files, lines and ids stand; " +
            "read the code again before quoting it]\n$body"
    }

    /** The output's findings and their locations, the snippets dropped. */
    fun index(output: String): String = output.lineSequence()
        .filter { line ->
            line.isNotBlank() && " | " !in line && (HEADER.containsMatchIn(line) || !line.startsWith(" "))
        }
        .filterNot { it.startsWith("Next:") }
        .joinToString("\n")

    /** A line that starts a finding: numbered, bulleted, or opening with its location range. */
    private val HEADER = Regex("^(\\d+\\. |- |\\S+:\\d+-\\d+)")
}
