/*
 * Turns the editor selection, and the name of the place it came from, into a context section, with
 * the selected text fenced and bounded at MAX_SELECTION.
 */
package com.altatix.assistant.chat.context

import com.altatix.ai.session.RunawayGuard

/**
 * The selection, or where the question was asked from.
 */
class SelectionContext : ContextProvider {
    override val id = "selection"

    override suspend fun provide(asked: Asked): ContextSection? {
        // Blank values count as absent, so a selection of only whitespace is ignored.
        val origin = asked.context?.selectionFrom?.takeIf { it.isNotBlank() }
        val code = asked.context?.selection?.takeIf { it.isNotBlank() }

        if (code != null) {
            return ContextSection(
                buildString {
                    if (origin != null) {
                        appendLine("The user selected this text in the app's $origin:")
                    } else {
                        appendLine("The user has this text selected in the editor:")
                    }
                    appendLine("```")
                    appendLine(
                        RunawayGuard.lines(
                            source = code,
                            max = MAX_SELECTION,
                            fetch = "Ask the user to select less, or read the file with read_file.",
                        ),
                    )
                    append("```")
                },
            )
        }

        // With no selection, the origin alone still gives a one-line section. With neither, there
        // is no section.
        return origin?.let { ContextSection("The user is asking from the app's $it.") }
    }

    private companion object {
        const val MAX_SELECTION = 14_000
    }
}
