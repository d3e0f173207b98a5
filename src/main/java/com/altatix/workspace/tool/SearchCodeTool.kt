/*
 * Searches the workspace index for a query's words. The query is reduced to lowercase identifiers
 * of three or more letters that are not common filler words. Every indexed function and type name
 * is scored by the words it contains. Then every line of every indexed file is scored, and a line
 * needs at least two words (one when only one was asked). All hits are ranked by score, reduced to
 * one per file and line, and cut to the limit. The companion's run is public, so callers outside
 * the tool can run the same search with their own limit.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.chatagent.int
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** "search_code": the indexed functions and types whose names hold the query's words, then the lines holding most of them. */
class SearchCodeTool(private val workspace: WorkspaceManager) : ReadTool {
    override val name = "search_code"
    override val title = "Searching the code"
    override val description = "Search the indexed code for words: symbols whose names hold them, then lines. Gives symbol_ids and lines."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("query", "A few words or identifiers.")
        .addIntegerProperty("limit", "Most results, 1 to 50; 20 when left out.")
        .required("query")
        .build()

    override suspend fun run(args: JsonNode): ToolResult {
        val query = args.text("query") ?: return refusal("query is required.", "give a few words to look for.")
        // The companion gives null only when no folder is open, which becomes this refusal. The
        // limit defaults to 20 and is clamped to 1..50.
        return run(workspace, query, (int(args, "limit") ?: 20).coerceIn(1, 50)) ?: refusal("No folder is open.", "answer without the code.")
    }

    companion object {
        /**
         * Query words in this set are dropped along with words under three letters, so question
         * phrasing does not match half the code.
         */
        private val STOP = ("the and for how does what where which when why who this that with from into are was can could should " +
            "would will work works code there about have has not you your its show find tell explain please all any get use file function").split(' ').toSet()

        /** The search as the tool runs it; null when no folder is open. */
        suspend fun run(workspace: WorkspaceManager, query: String, limit: Int = 20): ToolResult? {
            if (workspace.root == null) return null
            // "How does parseConfig work?" leaves only {"parseconfig"}, because "how", "does" and
            // "work" are in STOP.
            val words = Regex("""[A-Za-z_]\w*""").findAll(query).map { it.value.lowercase() }.filter { it.length >= 3 && it !in STOP }.toSet()
            // A query made only of filler or short words gives a refusal before the index is read.
            if (words.isEmpty()) return refusal("\"$query\" has no word to search for.", "give identifiers or distinctive words from the code.")
            val index = workspace.index
            val symbols = index.functions.map { Triple(it.label, it.id, CodeLocation(it.file, it.startLine, it.endLine, "${it.owner}.${it.label}")) } +
                index.types.map { Triple(it.name, it.id, CodeLocation(it.file, it.startLine, it.endLine, "${it.kind} ${it.name}")) }
            val hits = symbols.mapNotNull { (name, id, at) ->
                val score = words.count { name.lowercase().contains(it) } * 3 + if (name.lowercase() in words) 2 else 0
                if (score == 0) null else Triple(score, at, "- ${at.file}:${at.startLine}-${at.endLine} ${at.label} · symbol_id=$id")
            } + index.files.flatMap { file ->
                workspace.lines(file, 1, Int.MAX_VALUE)?.text.orEmpty().lines().mapIndexedNotNull { i, line ->
                    val score = words.count { line.lowercase().contains(it) }
                    // Lines score 1 per word they contain, with no exact-name bonus. With three
                    // words a line needs two, so one word alone is not enough.
                    if (score < minOf(words.size, 2)) null else Triple(score, CodeLocation(file, i + 1, i + 1), "- $file:${i + 1} | ${line.trim().take(160)}")
                }
            }
            // The sort is stable, so among equal scores symbols stay ahead of lines. distinctBy
            // then keeps the first entry for each file and start line, so a symbol and a line hit
            // on the same line show once.
            val best = hits.sortedByDescending { it.first }.distinctBy { it.second.file to it.second.startLine }.take(limit)
            val said = "\"${query.take(60)}\""
            // No match still gives a success, telling the model the words are absent rather than
            // that the call failed.
            if (best.isEmpty()) return found("Nothing in the indexed code holds ${words.joinToString(" or ")}.", "No match for $said", next = "try other words, or grep.")
            return found(
                "Found ${hits.size} places for ${words.joinToString(" ")}${if (hits.size > best.size) ", the best ${best.size}" else ""}:\n" +
                    best.joinToString("\n") { it.third },
                "${best.size} matches for $said",
                best.map { it.second },
                "read_code the lines that matter before answering from them.",
            )
        }
    }
}
