package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** "search_code": the functions, types and lines of the indexed code that hold the query's words. */
class SearchCodeTool(private val workspace: WorkspaceManager) : ReadTool {
    override val name = "search_code"
    override val title = "Searching the code"
    override val description =
        "Search the indexed source files for words: functions and types whose names hold them " +
            "first, then the lines that hold the most of them. Gives symbol_ids and line numbers."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("query", "A few words or identifiers, e.g. `login password check`.")
        .addIntegerProperty("limit", "Most results, 1 to 50; 20 when left out.")
        .required("query")
        .build()

    override suspend fun run(args: JsonNode): ToolResult {
        val query = args.text("query") ?: return refusal("query is required.", "give a few words or identifiers to look for.")
        return run(workspace, query, (args.number("limit") ?: 20).coerceIn(1, 50))
            ?: refusal("No folder is open.", "answer without the code, and say so.")
    }

    companion object {
        private val STOP = setOf(
            "the", "and", "for", "how", "does", "what", "where", "which", "when", "why", "who", "this", "that",
            "with", "from", "into", "are", "was", "were", "can", "could", "should", "would", "will", "work",
            "works", "code", "there", "their", "about", "have", "has", "not", "you", "your", "our", "its",
            "show", "find", "tell", "explain", "please", "all", "any", "get", "use", "used", "file", "function",
        )

        private data class Hit(val score: Int, val location: CodeLocation, val line: String)

        /** The search, as the tool runs it; null when no folder is open. */
        suspend fun run(workspace: WorkspaceManager, query: String, limit: Int = 20): ToolResult? {
            if (workspace.root == null) return null
            val words = Regex("""[A-Za-z_][A-Za-z0-9_]*""").findAll(query).map { it.value.lowercase() }
                .filter { it.length >= 3 && it !in STOP }.distinct().toList()
            if (words.isEmpty()) {
                return refusal("\"$query\" has no word to search for.", "give identifiers or distinctive words from the code.")
            }
            val index = workspace.index
            val symbols = (index.functions.map { Triple(it.label, "${it.owner}.${it.label} · symbol_id=${it.id}", CodeLocation(it.file, it.startLine, it.endLine, "${it.owner}.${it.label}")) } +
                index.types.map { Triple(it.name, "${it.kind} ${it.name} · symbol_id=${it.id}", CodeLocation(it.file, it.startLine, it.endLine, it.name)) })
                .mapNotNull { (name, text, at) ->
                    val score = words.count { name.lowercase().contains(it) }
                    if (score == 0) null else Hit(score * 3 + if (words.any { name.equals(it, ignoreCase = true) }) 2 else 0, at, text)
                }
            val need = minOf(words.size, 2)
            val lines = index.files.flatMap { file ->
                val text = workspace.lines(file, 1, Int.MAX_VALUE)?.text ?: return@flatMap emptyList()
                text.lines().mapIndexedNotNull { i, line ->
                    val lower = line.lowercase()
                    val score = words.count { lower.contains(it) }
                    if (score < need) null else Hit(score, CodeLocation(file, i + 1, i + 1), line.trim().take(160))
                }
            }
            val hits = (symbols.sortedByDescending { it.score } + lines.sortedByDescending { it.score })
                .sortedByDescending { it.score }.distinctBy { it.location.file to it.location.startLine }.take(limit)
            val total = symbols.size + lines.size
            if (hits.isEmpty()) {
                return found(
                    "Nothing in the indexed code holds ${words.joinToString(" or ")}.",
                    "No match for \"${query.take(60)}\"",
                    next = "try other words, or grep and list_files for files the index does not read.",
                )
            }
            val text = "Found $total place${if (total == 1) "" else "s"} for ${words.joinToString(" ")}" +
                (if (total > hits.size) ", the best ${hits.size}" else "") + ":\n" +
                hits.joinToString("\n") { h ->
                    val at = h.location
                    if (at.label != null) "- ${at.file}:${at.startLine}-${at.endLine} ${h.line}" else "- ${at.file}:${at.startLine} | ${h.line}"
                }
            return found(
                text,
                "${hits.size} match${if (hits.size == 1) "" else "es"} for \"${query.take(60)}\"",
                hits.map { it.location },
                "read_code the lines that matter before answering from them.",
            )
        }
    }
}
