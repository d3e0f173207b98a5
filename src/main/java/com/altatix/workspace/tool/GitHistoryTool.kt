package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/** "git_history": the commits that changed one file, with their line counts, by the git CLI. */
class GitHistoryTool(private val root: () -> Path?) : ReadTool {
    override val name = "git_history"
    override val title = "Reading a file's history"
    override val description = "List the commits that changed one file (following renames): hash, date, author, subject and lines added/removed."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("file", "The file's path from the project root.")
        .addIntegerProperty("limit", "How many commits, 1 to 50; 15 when left out.")
        .required("file")
        .build()

    override suspend fun run(args: JsonNode): ToolResult {
        val folder = root()?.toAbsolutePath()?.normalize() ?: return refusal("No folder is open.", "answer without the history.")
        val file = args.text("file")?.replace('\\', '/')?.trimStart('/') ?: return refusal("file is required.", "give the file's path from the project root.")
        if (!folder.resolve(file).normalize().startsWith(folder)) {
            return refusal("$file is outside the open folder.", "give the path from the project root.")
        }
        val limit = (args.number("limit") ?: 15).coerceIn(1, 50)
        val log = git(folder, "log", "--follow", "-n", "$limit", "--date=short", "--numstat", "--format=@%h %ad %an: %s", "--", file)
            ?: return refusal("The folder is not a git repository, or git cannot read it.", "answer from the code instead.")
        val commits = log.split("\n@").map { it.trim().removePrefix("@") }.filter { it.isNotBlank() }.map { entry ->
            val lines = entry.lines()
            val counts = lines.drop(1).firstOrNull { it.isNotBlank() }?.split('\t')
            lines.first() + (counts?.takeIf { it.size >= 2 }?.let { " (+${it[0]} −${it[1]})" } ?: "")
        }
        if (commits.isEmpty()) {
            val why = if (Files.exists(folder.resolve(file))) "$file has no commits yet." else "$file is not in the folder or its history."
            return refusal(why, "list_files to find the path, or git_log for the whole history.")
        }
        return found("${commits.size} commit${if (commits.size == 1) "" else "s"} changed $file:\n" + commits.joinToString("\n") { "- $it" },
            "${commits.size} commits of ${file.substringAfterLast('/')}", next = "read_code the file for its present lines.")
    }
}
