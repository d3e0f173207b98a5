/*
 * Validates a request to show a span of an indexed file and turns it into a code card widget plus
 * a text result for the model. The call checks the path against the workspace index, then the line
 * order and the MAX_LINES cap, and only then reads the span; each rejection throws ToolFailure,
 * most with a hint. The text, summary and widget are built from the span the workspace returns
 * rather than from the raw arguments.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.int
import com.altatix.chatagent.string
import com.altatix.client.response.WidgetResponse
import com.altatix.workspace.WorkspaceManager

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Draws a source-linked code card in the chat: a bounded span of lines
 * from an indexed file.
 */
class ShowCodeTool(private val workspace: WorkspaceManager) : AiTool {

    override val name = "show_code"
    override val title = "Showing code"
    override val description =
        "Put a code card in the chat: the given lines of a file, highlighted, " +
            "with a button that opens them in the editor. Use it for the one or two " +
            "spans that answer the question, after you have read them. At most $MAX_LINES lines."
    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("file", "The file's path from the project root.")
        .addIntegerProperty("start_line", "First line, from 1.")
        .addIntegerProperty("end_line", "Last line, inclusive.")
        .addStringProperty("title", "A few words saying what the lines are.")
        .addStringProperty("note", "Optional: one sentence on what to notice.")
        .required("file", "start_line", "end_line", "title")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val file = string(args, "file") ?: throw ToolFailure("file is required.")
        val start = int(args, "start_line") ?: throw ToolFailure("start_line is required.")
        // A missing end_line falls back to start, so the card shows a single line.
        val end = int(args, "end_line") ?: start
        // The index check runs before the range checks, so an unknown path is reported first even
        // when the range is also bad.
        if (!workspace.isIndexed(file)) {
            throw ToolFailure(
                "$file is not an indexed source file.",
                "give the path from the project root, as you read it.",
            )
        }
        if (end < start) throw ToolFailure("end_line is before start_line.")
        if (end - start + 1 > MAX_LINES) {
            throw ToolFailure(
                "That is ${end - start + 1} lines; a code card holds at most $MAX_LINES.",
                "show the lines that matter, or two cards.",
            )
        }

        // A null from the workspace becomes a read failure, and from here on the span's own file
        // and bounds are used.
        val span = workspace.lines(file, start, end) ?: throw ToolFailure("$file could not be read.")
        // Without a title the last path segment is used, so "src/app/Main.kt" gives "Main.kt";
        // either way it is cut to 80 characters.
        val title = (string(args, "title") ?: file.substringAfterLast('/')).take(80)

        // The summary pairs the file name with the span's range, for example "Main.kt:10-20", and
        // the note is cut to 300 characters or left null.
        return ToolResult(
            text = "The user now sees a code card \"$title\": " +
                "${span.file}:${span.startLine}-${span.endLine}.",
            summary = "${span.file.substringAfterLast('/')}:${span.startLine}-${span.endLine}",
            widget = WidgetResponse(
                id = Widgets.id(context),
                component = "code",
                title = title,
                data = mapOf(
                    "file" to span.file,
                    "startLine" to span.startLine,
                    "endLine" to span.endLine,
                    "language" to span.language,
                    "note" to string(args, "note")?.take(300),
                ),
            ),
            next = "the card is on screen. Do not repeat its code in your reply; say what it shows.",
        )
    }

    companion object {
        /** Most lines a single code card shows. */
        const val MAX_LINES = 60
    }
}
