package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.ProjectMapFacts
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.textLines
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** "outline_file": a file's types and functions with their lines and symbol_ids, and its role. */
class OutlineFileTool(private val workspace: WorkspaceManager, private val map: () -> ProjectMapFacts?) : ReadTool {
    override val name = "outline_file"
    override val title = "Outlining a file"
    override val description =
        "Outline one file: its types and functions with their line ranges and symbol_ids, " +
            "and its role in the project. Read the lines you need after it."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("file", "The file's path from the project root.")
        .required("file")
        .build()

    override suspend fun run(args: JsonNode): ToolResult {
        val file = args.text("file") ?: return refusal("file is required.", "give the file's path from the project root.")
        val size = try {
            textLines(String(workspace.file(file), Charsets.UTF_8)).size
        } catch (e: WorkspaceException) {
            return refusal(e.message ?: "$file cannot be read.", "list_files to find the path from the project root.")
        }
        val path = workspace.relative(file)
        val role = map()?.role(path)?.let { " Its role: $it." } ?: ""
        if (!workspace.isIndexed(path)) {
            return found("$path has $size lines; it is not a source file the index reads.$role", "$path: $size lines",
                next = "read_code it.")
        }
        val index = workspace.index
        val entries = (index.types.filter { it.file == path }.map { Triple(it.startLine, "${it.kind} ${it.name}", it.endLine) to it.id } +
            index.functions.filter { it.file == path }.map { Triple(it.startLine, "${it.owner}.${it.label}", it.endLine) to it.id })
            .sortedBy { it.first.first }
        return found(
            "$path, $size lines.$role\n" +
                entries.joinToString("\n") { (e, id) -> "- ${e.first}-${e.third} ${e.second} · symbol_id=$id" }.ifEmpty { "No types or functions." },
            "$path: ${entries.size} symbols",
            entries.map { (e, _) -> CodeLocation(path, e.first, e.first, e.second) },
            "read_code the function that matters.",
        )
    }
}
