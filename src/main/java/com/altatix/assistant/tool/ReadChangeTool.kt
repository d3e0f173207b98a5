/*
 * Turns a model's tool call into a read of the Git history. It checks the repository through
 * GitReads and fills a missing base or head from the repository's suggestions. It then hands the
 * range, the optional case and the page to ChangeManager.describe. The result's text, title and
 * locations go back as a ToolResult. Each failure becomes a ToolFailure with a hint the model can
 * act on.
 */
package com.altatix.assistant.tool

import com.altatix.changes.ChangeManager
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.int
import com.altatix.chatagent.string
import com.altatix.git.GitReads
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

private val TYPE_KINDS = setOf("class", "struct", "interface", "enum", "object", "module", "namespace", "extension")

/**
 * Reads what changed between two Git revisions: the review cases of a range, or one case's
 * differences with the code of each changed function at both `base` and `head`.
 */
class ReadChangeTool(
    private val review: ChangeManager,
    private val git: GitReads,
) : AiTool {
    override val name = "read_change"
    override val title = "Reading the change"
    override val description =
        "Read what changed between two Git revisions of the open folder. " +
            "With no case_id: the review cases of the range, heaviest first, each with a case_id " +
            "and why it is there (a long list comes in pages; it says when there is a next one). " +
            "With a case_id: that case's differences (read from the syntax trees, nothing " +
            "executed) and the code of each changed function at base and at head, with each " +
            "revision's own line numbers. Leave base and head out for the range the app suggests."
    override val parameters =
        JsonObjectSchema.builder()
            .addStringProperty("case_id", "A case_id from the list. Leave out to list the cases.")
            .addStringProperty("base", "The older revision: a branch, tag or commit. Leave out for the suggested range.")
            .addStringProperty("head", "The newer revision, or WORKTREE for the files on disk. Leave out for the suggested range.")
            .addIntegerProperty("page", "Which page of the list of cases, from 1. Only with no case_id.")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val repo = git.info()
        // Without a repository there is no history, so the call fails before any argument is read.
        if (!repo.repository) {
            throw ToolFailure(
                "The open folder is not in a Git repository, so there is no change to read.",
                "answer from the current code, and say there is no history to compare.",
            )
        }
        // An explicit base wins; otherwise the suggested base is used, and if there is none the
        // call cannot pick a range.
        val base = string(args, "base") ?: repo.suggestedBase
            ?: throw ToolFailure("There is nothing to compare: one commit and no uncommitted changes.")
        // Head falls back twice: given base "main" and no head, the range is main to the suggested
        // head, or to "HEAD" if none is suggested.
        val head = string(args, "head") ?: repo.suggestedHead ?: "HEAD"
        val case = string(args, "case_id")
        // The page is passed on even with a case_id, and defaults to 1.
        val page = int(args, "page") ?: 1
        // A null from describe covers both an unreadable range and an unknown case, so the message
        // is chosen by whether a case was asked for.
        val text = review.describe(base, head, case, page) ?: throw ToolFailure(
            if (case == null) "The range $base to $head could not be read."
            else "There is no case $case in $base to $head.",
            "call read_change with no case_id to list the cases of the range.",
        )
        // The summary keeps only the first 90 characters of the title.
        return ToolResult(
            text = text.text,
            summary = text.title.take(90),
            locations = text.locations,
            next = when (case) {
                null -> "these are titles. read_change with a case_id shows the code of both revisions."
                else -> "the differences are structural. Read a caller or a callee with the other tools before claiming a consequence."
            },
        )
    }
}
