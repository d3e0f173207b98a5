/*
 * Outlines one file from the workspace index. It first reads the file, which both proves the path
 * exists and gives its line count. The header adds the file's role from the project map when a map
 * is present and names one. The file's indexed types and functions are merged into one list,
 * ordered by start line, and printed with their spans and symbol_ids. Each returned location
 * points only at the declaration's first line.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.ProjectMapFacts
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.textLines
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** "outline_file": a file's types and functions with their lines and symbol_ids, and its role in the project map. */
class OutlineFileTool(private val workspace: WorkspaceManager, private val map: () -> ProjectMapFacts?) : ReadTool {
    override val name = "outline_file"
    override val title = "Outlining a file"
    override val description = "Outline a file: its types and functions with their lines and symbol_ids, and its role in the project."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().addStringProperty("file", "The file's path from the project root.").required("file").build()

    override suspend fun run(args: JsonNode): ToolResult {
        val file = args.text("file") ?: return refusal("file is required.", "give the file's path from the project root.")
        // Reading the whole file here doubles as the existence check. A WorkspaceException becomes
        // a refusal carrying its message, before the index is consulted.
        val size = try {
            textLines(String(workspace.file(file), Charsets.UTF_8)).size
        } catch (e: WorkspaceException) {
            return refusal(e.message!!, "list_files to find the path from the project root.")
        }
        // Index entries are compared with this relative form, so "./src/A.kt" and "src/A.kt" would
        // only match if relative maps them to the same path.
        val path = workspace.relative(file)
        val head = "$path, $size lines." + (map()?.role(path)?.let { " Its role: $it." } ?: "")
        val index = workspace.index
        val entries = (index.types.filter { it.file == path }.map { it.id to CodeLocation(path, it.startLine, it.endLine, "${it.kind} ${it.name}") } +
            index.functions.filter { it.file == path }.map { it.id to CodeLocation(path, it.startLine, it.endLine, "${it.owner}.${it.label}") })
            .sortedBy { it.second.startLine }
        // A file with no indexed types or functions still gives a success, reporting only its
        // size.
        if (entries.isEmpty()) return found("$head No types or functions in the index.", "$path: $size lines", next = "read_code it.")
        return found(
            head + "\n" + entries.joinToString("\n") { (id, at) -> "- ${at.startLine}-${at.endLine} ${at.label} · symbol_id=$id" },
            "$path: ${entries.size} symbols",
            entries.map { it.second.copy(endLine = it.second.startLine) },
            "read_code the function that matters.",
        )
    }
}
