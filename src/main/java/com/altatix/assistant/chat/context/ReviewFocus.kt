/*
 * Supplies the review context section: it asks the change manager to describe either a line range
 * of one file or the whole change, then prefixes that text with a scope line and reports the
 * description's locations as seen.
 */
package com.altatix.assistant.chat.context

import com.altatix.ai.session.RunawayGuard
import com.altatix.changes.CaseText
import com.altatix.changes.ChangeManager

/**
 * The change under review.
 *
 * The line numbers in the ranges are the change's own revisions.
 *
 * @param review the change review of the workspace, or null when there is none.
 */
class ReviewFocus(
    private val review: ChangeManager?,
) : ContextProvider {
    override val id = "review"

    override suspend fun provide(asked: Asked): ContextSection? {
        val range = asked.context?.review ?: return null

        val text: CaseText =
            if (range.file != null && range.startLine != null) {
                (review ?: return null).describeLines(
                    range.base,
                    range.head,
                    range.file,
                    range.side ?: "head",
                    range.startLine,
                    range.endLine ?: range.startLine,
                ) ?: return null
            } else {
                (review ?: return null).describe(range.base, range.head, range.caseId) ?: return null
            }

        val which =
            when {
                // Base and head are shown only when both are non-blank. With base a1, an empty
                // head and caseId 7, the scope reads (case_id=7). With neither, it reads in the
                // review view.
                range.base.isNotBlank() && range.head.isNotBlank() -> "base=${range.base}, head=${range.head}"
                else -> ""
            }
        val where = listOfNotNull(which.ifBlank { null }, range.caseId?.let { "case_id=$it" })
        val scope = if (where.isEmpty()) " in the review view" else " (${where.joinToString(", ")})"

        return ContextSection(
            text =
                buildString {
                    appendLine(
                        "The user is reviewing a change$scope. Line numbers below are each revision's own. Cite head lines as file:line.",
                    )
                    appendLine()
                    // The description is bounded at MAX_REVIEW through RunawayGuard.lines, with a
                    // note that points to read_change.
                    append(RunawayGuard.lines(text.text, MAX_REVIEW, "read_change reads the rest of the change."))
                },
            seen = text.locations,
        )
    }

    private companion object {
        const val MAX_REVIEW = 12_000
    }
}
