package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** "list_files": the folder's files under a folder: its subfolders with counts and its own files. */
class ListFilesTool(private val workspace: WorkspaceManager) : ReadTool {
    override val name = "list_files"
    override val title = "Listing files"
    override val description =
        "List a folder of the project: its subfolders with how many files each holds, and its own files. " +
            "Without a folder, the project root."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("folder", "The folder's path from the project root; the root when left out.")
        .build()

    override suspend fun run(args: JsonNode): ToolResult {
        val folder = workspace.relative(args.text("folder") ?: "").trimEnd('/')
        if (folder.split('/').any { it == ".." }) return refusal("$folder is outside the open folder.", "give a folder from the project root.")
        val tree = workspace.tree()
        val outline = FolderOutline.of(folder, tree.files)
            ?: return refusal("No files under ${folder.ifEmpty { "the root" }}.", "list_files without a folder to see the root.")
        val where = folder.ifEmpty { "The project root" }
        val text = buildString {
            append("$where holds ${outline.files} file${if (outline.files == 1) "" else "s"}")
            appendLine(if (tree.truncated) " (the folder's list is cut; there are more)." else ".")
            outline.subfolders.entries.take(MAX).forEach { (name, count) -> appendLine("- $name/ ($count)") }
            outline.own.take(MAX).forEach { appendLine("- $it") }
            val hidden = maxOf(0, outline.subfolders.size - MAX) + maxOf(0, outline.own.size - MAX)
            if (hidden > 0) appendLine("…and $hidden more entries.")
        }.trimEnd()
        return found(text, "${folder.ifEmpty { "root" }}: ${outline.files} files", next = "outline_file or read_code a file that matters.")
    }

    private companion object {
        const val MAX = 200
    }
}
