/*
 * Returns numbered lines of a file, at most MAX (250) at a time. The file may be given by path and
 * line range, or by a function's symbol_id, which then sets the file and span. Both paths end in
 * the private read, which fetches the span, numbers it, notes how many lines follow and returns
 * one location for it. Bad ranges, over-long ranges, unknown files and unresolved symbols each
 * give a refusal that names what to do instead.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.chatagent.int
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** "read_code": numbered lines of a file, or a whole function by its symbol. */
class ReadCodeTool(private val workspace: WorkspaceManager) : ReadTool {
    override val name = "read_code"
    override val title = "Reading code"
    override val description = "Read numbered lines of a file, at most $MAX at a time, or a function by its symbol_id. Cite them by file and line."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("file", "The file's path from the project root.")
        .addIntegerProperty("start_line", "First line, from 1; 1 when left out.")
        .addIntegerProperty("end_line", "Last line, inclusive.")
        .addStringProperty("symbol_id", "Instead of a file: the function's symbol_id or `Owner.name`.")
        .build()

    override suspend fun run(args: JsonNode): ToolResult {
        // When both symbol_id and file are given, symbol_id wins and the file and line arguments
        // are ignored.
        args.text("symbol_id")?.let { ref ->
            val node = SymbolRef.id(workspace, ref, methodsOnly = true)?.let(workspace::node)
                ?: return refusal("The index has no function for \"$ref\".", "find_symbol its name, or read it by file and lines.")
            return read(node.file, node.startLine, minOf(node.endLine, node.startLine + MAX - 1), "${node.owner}.${node.label}")
        }
        val file = args.text("file") ?: return refusal("file or symbol_id is required.", "give the file's path from the project root.")
        val start = int(args, "start_line") ?: 1
        // With neither line given the read is 1-250. With only start_line 300 it is 300-549.
        val end = int(args, "end_line") ?: (start + MAX - 1)
        if (start < 1 || end < start) return refusal("Lines $start-$end are not a range.", "give start_line ≥ 1 and end_line ≥ start_line.")
        if (end - start >= MAX) return refusal("That is ${end - start + 1} lines; read_code reads at most $MAX.", "read $start-${start + MAX - 1} first.")
        try {
            // The content is read only to check that the file exists; a WorkspaceException's
            // message becomes the refusal.
            workspace.file(file)
        } catch (e: WorkspaceException) {
            return refusal(e.message!!, "list_files to find the path from the project root.")
        }
        return read(file, start, end, null)
    }

    private suspend fun read(file: String, start: Int, end: Int, label: String?): ToolResult {
        // lines gives null when start lies past the file's end. An end past the end is cut by
        // lines itself, since span.endLine is what gets printed.
        val span = workspace.lines(file, start, end) ?: return refusal("$file has no line $start.", "outline_file $file.")
        val total = workspace.lines(file, 1, Int.MAX_VALUE)!!.endLine
        return found(
            "${span.file}:${span.startLine}-${span.endLine}${label?.let { " ($it)" } ?: ""}:\n" + numbered(span.text, span.startLine) +
                if (span.endLine < total) "\n(${total - span.endLine} more lines to line $total.)" else "",
            "${span.file.substringAfterLast('/')}:${span.startLine}-${span.endLine}",
            listOf(CodeLocation(span.file, span.startLine, span.endLine, label)),
        )
    }

    private companion object {
        /**
         * MAX also appears in the tool's description, so the model sees the same limit that run
         * enforces.
         */
        const val MAX = 250
    }
}
