/*
 * Lists the newest commits of the open folder through the git CLI, one line each with hash, date,
 * author and subject. The shared `git` helper at the end of this file runs the command on
 * Dispatchers.IO so the blocking process stays off the caller's thread. GitHistoryTool uses the
 * same helper.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.chatagent.int
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode

/** "git_log": the folder's latest commits, by the git CLI. */
class GitLogTool(private val root: () -> Path?) : ReadTool {
    override val name = "git_log"
    override val title = "Reading the commit log"
    override val description = "List the latest commits of the project: hash, date, author and subject."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().addIntegerProperty("limit", "How many, 1 to 100; 20 when left out.").build()

    override suspend fun run(args: JsonNode): ToolResult {
        val folder = root() ?: return refusal("No folder is open.", "answer without the history.")
        // The limit defaults to 20 and is clamped to 1..100. A null result from a failed git
        // becomes an empty list through orEmpty.
        val commits = git(folder, "log", "-n", "${(int(args, "limit") ?: 20).coerceIn(1, 100)}", "--date=short", "--format=%h %ad %an: %s")
            ?.lines()?.filter { it.isNotBlank() }.orEmpty()
        // A folder that is not a repository, a failed git run and a repository with no commits all
        // end in this same refusal.
        if (commits.isEmpty()) return refusal("The folder is not a git repository with commits.", "answer from the code instead.")
        return found("The latest ${commits.size} commits:\n" + commits.joinToString("\n") { "- $it" }, "${commits.size} commits", next = "git_history a file for its own changes.")
    }
}

/** Runs git with [args] in [folder] off the caller's thread: its output, or null when it fails. */
internal suspend fun git(folder: Path, vararg args: String): String? =
    withContext(Dispatchers.IO) { com.altatix.git.git(folder, *args) }
