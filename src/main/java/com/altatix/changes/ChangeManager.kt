package com.altatix.changes

import com.altatix.client.response.CodeLocation

/** Reads the changes of a Git range for review. */
interface ChangeManager {
    /**
     * With no [caseId], the review cases of [base]..[head] (one [page] of them, heaviest first); with one, that
     * case's diff and the code of each changed function at both revisions. [head] may be WORKTREE, the files on
     * disk. Null when the range cannot be read or has no such case.
     */
    suspend fun describe(base: String, head: String, caseId: String?, page: Int = 1): CaseText?

    /** Lines [startLine]..[endLine] of [file] at one [side] ("base" or "head") with the diff around them. */
    suspend fun describeLines(base: String, head: String, file: String, side: String, startLine: Int, endLine: Int): CaseText?
}

/** What a read of a change gives: the [text] the model reads, a short [title], and the code [locations] it shows. */
data class CaseText(
    val text: String,
    val title: String,
    val locations: List<CodeLocation> = emptyList(),
)
