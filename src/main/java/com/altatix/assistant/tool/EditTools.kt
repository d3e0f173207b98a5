/*
 * Holds the helpers the edit tools share: the permit gate, a text description of a written edit
 * for the model, the card shown to the user, and the conversion of writer errors into tool
 * failures. A tool calls ensureAllowed first, then after a successful write uses described and
 * editWidget. On a writer error it uses refused.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.client.response.EditResponse
import com.altatix.client.response.WidgetResponse
import com.altatix.codewriter.CodeWriterException
import com.altatix.workspace.tool.numbered

/** The most lines a card carries. */
private const val CARD_LINES = 80

internal fun ensureAllowed(context: ToolContext) {
    // The thrown hint tells the model to describe the change instead and to mention that the user
    // can switch edits on.
    if (!context.canEdit) {
        throw ToolFailure("Editing is switched off for this question.", "say what you would change and where, and that the user can switch edits on in the chat to let you make it.")
    }
}

/** One written edit, described for the tool's result. */
internal fun described(edit: EditResponse, verb: String): ToolResult {
    // Only the first 60 inserted lines are echoed. For 75 inserted lines, 15 are reported as "…
    // (15 more)".
    val shown = edit.inserted.take(60)
    val end = edit.startLine + (edit.inserted.size - 1).coerceAtLeast(0)
    // With no inserted lines the edit was a pure removal, so only the removed count is given,
    // singular for exactly one line.
    val lines = if (edit.inserted.isEmpty()) {
        "removed ${edit.removed.size} line${if (edit.removed.size == 1) "" else "s"} at line ${edit.startLine}"
    } else {
        "lines ${edit.startLine}-$end now read:\n${numbered(shown.joinToString("\n"), edit.startLine)}" +
            if (edit.inserted.size > shown.size) "\n… (${edit.inserted.size - shown.size} more)" else ""
    }
    // The summary reads, for example, "Edited a.kt:10 (+3 −1)". The next hint warns that the line
    // numbers after the edit have shifted.
    return ToolResult(
        text = "$verb ${edit.file}: $lines",
        summary = "$verb ${edit.file}:${edit.startLine} (+${edit.inserted.size} −${edit.removed.size})",
        next = "the file is saved. Read it again before another edit near these lines: their numbers moved.",
    )
}

/** The card shown for a written edit. */
fun editWidget(edit: EditResponse, context: ToolContext) =
    WidgetResponse(
        id = Widgets.id(context),
        component = "code_edit",
        title = if (edit.created) "Created ${edit.file}" else "Edited ${edit.file}",
        data = mapOf(
            "editId" to edit.id,
            "file" to edit.file,
            "created" to edit.created,
            "startLine" to edit.startLine,
            "removed" to edit.removed.take(CARD_LINES),
            "inserted" to edit.inserted.take(CARD_LINES),
            "removedCount" to edit.removed.size,
            "insertedCount" to edit.inserted.size,
            "version" to edit.version,
        ),
    )

/**
 * The Nothing return type lets callers use this as the value of a catch branch.
 */
internal fun refused(e: CodeWriterException): Nothing =
    throw ToolFailure(e.message, e.hint)
