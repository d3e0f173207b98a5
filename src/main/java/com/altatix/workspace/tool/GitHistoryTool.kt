/*
 * Lists the commits that changed one file by running `git log --follow --numstat` in the open
 * folder. Each commit's header line carries a leading '@', which lets the output be split per
 * commit. The first numstat line under each header is appended as added and removed counts. The
 * path is normalized against the folder and refused when it leaves it. An empty or failed log
 * gives a refusal that points to list_files or git_log.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.chatagent.int
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/** "git_history": the commits that changed one file, with their added and removed lines, by the git CLI. */
class GitHistoryTool(private val root: () -> Path?) : ReadTool {
    override val name = "git_history"
    override val title = "Reading a file's history"
    override val description = "List the commits that changed a file (following renames): hash, date, author, subject, lines added and removed."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("file", "The file's path from the project root.")
        .addIntegerProperty("limit", "How many, 1 to 50; 15 when left out.")
        .required("file").build()

    override suspend fun run(args: JsonNode): ToolResult {
        val folder = root()?.toAbsolutePath()?.normalize() ?: return refusal("No folder is open.", "answer without the history.")
        val file = args.text("file")?.trimStart('/') ?: return refusal("file is required.", "give the file's path from the project root.")
        // Resolving and normalizing before the prefix check means a path such as "../other/x" that
        // climbs out of the folder is refused.
        if (!folder.resolve(file).normalize().startsWith(folder)) return refusal("$file is outside the open folder.", "give the path from the project root.")
        // The limit defaults to 15 and is clamped to 1..50, so 80 asks for 50 and 0 asks for 1.
        val log = git(folder, "log", "--follow", "-n", "${(int(args, "limit") ?: 15).coerceIn(1, 50)}", "--date=short", "--numstat", "--format=@%h %ad %an: %s", "--", file)
        // Splitting on "\n@" leaves the '@' only on the first entry, which removePrefix drops. A
        // null output from a failed git becomes an empty list here.
        val commits = log.orEmpty().split("\n@").map { it.trim().removePrefix("@") }.filter { it.isNotBlank() }.map { entry ->
            val counts = entry.lines().drop(1).firstOrNull { it.isNotBlank() }?.split('\t')
            entry.lines().first() + (counts?.takeIf { it.size >= 2 }?.let { " (+${it[0]} −${it[1]})" } ?: "")
        }
        if (commits.isEmpty()) return refusal("git has no commits of $file.", "list_files to check the path, or git_log for the whole history.")
        return found("${commits.size} commits changed $file:\n" + commits.joinToString("\n") { "- $it" }, "${commits.size} commits of ${file.substringAfterLast('/')}",
            next = "read_code the file for its present lines.")
    }
}
