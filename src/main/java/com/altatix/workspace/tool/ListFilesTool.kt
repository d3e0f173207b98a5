/*
 * Lists one folder of the workspace tree. It hands the folder and the tree's file paths to
 * FolderOutline, which yields the subfolders with their file counts and the folder's own files.
 * Subfolders are printed first, then own files, capped at 300 entries. The header notes when the
 * workspace's file list itself was cut.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** "list_files": a folder's subfolders with their file counts, and its own files. */
class ListFilesTool(private val workspace: WorkspaceManager) : ReadTool {
    override val name = "list_files"
    override val title = "Listing files"
    override val description = "List a folder of the project (the root when left out): its subfolders with their file counts, and its files."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().addStringProperty("folder", "The folder's path from the project root.").build()

    override suspend fun run(args: JsonNode): ToolResult {
        // A missing folder becomes "" (the root). The trailing '/' is dropped so that "src/" and
        // "src" name the same folder.
        val folder = workspace.relative(args.text("folder") ?: "").trimEnd('/')
        val tree = workspace.tree()
        // A path with a ".." segment is refused even when files match it, and so is a folder with
        // no files under it.
        val outline = FolderOutline.of(folder, tree.files)?.takeIf { ".." !in folder.split('/') }
            ?: return refusal("No files under ${folder.ifEmpty { "the root" }}.", "list_files without a folder to see the root.")
        // Subfolders come out as "- main/ (12)", sorted by name, followed by the folder's own
        // files, also sorted.
        val entries = outline.subfolders.map { "- ${it.key}/ (${it.value})" } + outline.own.map { "- $it" }
        // The file count in the header covers the whole subtree, not just the entries listed, and
        // the list stops after 300 entries.
        return found(
            "${folder.ifEmpty { "The project root" }} holds ${outline.files} files${if (tree.truncated) " (the list is cut)" else ""}.\n" +
                entries.take(300).joinToString("\n") + if (entries.size > 300) "\n…and ${entries.size - 300} more." else "",
            "${folder.ifEmpty { "root" }}: ${outline.files} files",
            next = "outline_file or read_code a file that matters.",
        )
    }
}
