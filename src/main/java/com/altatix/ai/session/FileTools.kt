/*
 * Implements three model tools over a session's folder. Each call asks files() for the file list
 * and readFile for content afresh. glob and grep share globRegex, so a pattern without a slash
 * matches at any depth. glob listings and grep hits are capped at MAX lines, but their headers
 * still count every match. onSee receives each grep line shown and each page read, as 1-based
 * inclusive ranges. A missing argument or unreadable file throws SessionRefusal, whose text ends
 * with a "Next:" hint.
 */
package com.altatix.ai.session

import com.altatix.workspace.textLines
import com.altatix.workspace.tool.numbered
import com.altatix.workspace.tool.text
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * A session's own folder tools: `glob` over [files], `grep` through them and a paged `read_file` over
 * [readFile] (null for a refused or unreadable file), [pageChars] a page. [truncated] says the file
 * list is cut; [onSee] gets each line range (1-based, inclusive) a call shows.
 */
class FileTools(
    private val files: suspend () -> List<String>,
    private val readFile: suspend (path: String) -> String?,
    private val truncated: suspend () -> Boolean,
    private val pageChars: Int,
    private val onSee: (file: String, start: Int, end: Int) -> Unit,
) {
    /** glob, grep and read_file. */
    fun all(): List<SessionTool> = listOf(
        Tool("glob", "Find the folder's files whose paths match a glob, e.g. `**/*.kt`.", schema("pattern" to "The glob; `**` spans folders."), ::glob),
        Tool("grep", "Find the lines matching a regular expression (ignoring case) in the folder's files.",
            schema("pattern" to "A regular expression or plain text.", "glob" to "Optional: only files matching this glob."), ::grep),
        Tool("read_file", "Read a file of the folder with line numbers, a page of about $pageChars characters at a time.",
            schema("path" to "The file's path from the folder's root.", "page" to "The page, from 1; 1 when left out."), ::read),
    )

    private suspend fun glob(args: JsonNode): String {
        val pattern = args.text("pattern") ?: throw SessionRefusal("pattern is required.\nNext: give a glob, e.g. `**/*.kt`.")
        // matches needs the whole path to fit the pattern, not just part of it.
        val hits = files().filter { globRegex(pattern).matches(it) }
        // The note only flags the cut; the count covers listed files alone.
        val cut = if (truncated()) " The file list is cut; some files are not listed." else ""
        return "${hits.size} file${if (hits.size == 1) "" else "s"} match $pattern.$cut\n" +
            hits.take(MAX).joinToString("\n") + if (hits.size > MAX) "\n…and ${hits.size - MAX} more." else ""
    }

    private suspend fun grep(args: JsonNode): String {
        val pattern = args.text("pattern") ?: throw SessionRefusal("pattern is required.\nNext: give a regular expression or text to find.")
        // An invalid regex such as "foo(" is searched as literal text instead, so syntax never
        // fails the call.
        val regex = runCatching { Regex(pattern, RegexOption.IGNORE_CASE) }.getOrElse { Regex(Regex.escape(pattern), RegexOption.IGNORE_CASE) }
        val only = args.text("glob")?.let(::globRegex)
        val hits = mutableListOf<String>()
        val inFiles = mutableSetOf<String>()
        var total = 0
        // Without a glob, `only` is null and the test keeps every file.
        for (file in files().filter { only?.matches(it) != false }) {
            // A file readFile cannot give (null) is skipped silently.
            textLines(readFile(file) ?: continue).forEachIndexed { i, line ->
                if (!regex.containsMatchIn(line)) return@forEachIndexed
                // total and inFiles count every match while hits stops at MAX, so the header stays
                // exact when the list is cut.
                total++
                inFiles += file
                if (hits.size < MAX) {
                    hits += "$file:${i + 1}: ${line.trim().take(200)}"
                    // Only shown hits reach onSee, each as a one-line range.
                    onSee(file, i + 1, i + 1)
                }
            }
        }
        return "$total line${if (total == 1) "" else "s"} in ${inFiles.size} file${if (inFiles.size == 1) "" else "s"} match $pattern.\n" +
            hits.joinToString("\n") + if (total > hits.size) "\n…and ${total - hits.size} more; narrow the pattern." else ""
    }

    private suspend fun read(args: JsonNode): String {
        // Leading slashes are dropped, so "/src/A.kt" and "src/A.kt" name the same file.
        val path = args.text("path")?.trimStart('/') ?: throw SessionRefusal("path is required.\nNext: give the file's path from the folder's root.")
        val lines = textLines(readFile(path) ?: throw SessionRefusal("$path is not a readable file of the folder.\nNext: find its path with glob."))
        val pages = mutableListOf<IntRange>()
        var start = 0
        // Greedy paging: a page always takes its first line, even one longer than pageChars, then
        // adds lines while their lengths plus one newline each stay within pageChars. Example with
        // pageChars 10 and lines "abc", "defg", "hi": 3, then 3+4+1=8 fits, then 8+2+1=11 does
        // not, giving pages 0..1 and 2..2.
        while (start < lines.size) {
            var end = start
            var size = lines[start].length
            while (end + 1 < lines.size && size + lines[end + 1].length + 1 <= pageChars) size += lines[++end].length + 1
            pages += start..end
            start = end + 1
        }
        // page defaults to 1 when left out.
        val page = args.get("page")?.asInt(1) ?: 1
        // Page 0, a negative page, one past the end, or any page of a file with no lines, finds no
        // range and is refused.
        val range = pages.getOrNull(page - 1)
            ?: throw SessionRefusal("$path has ${pages.size} pages; page $page is not one.\nNext: read pages 1 to ${pages.size}.")
        onSee(path, range.first + 1, range.last + 1)
        return "$path, lines ${range.first + 1}-${range.last + 1} of ${lines.size} (page $page of ${pages.size}).\n" +
            numbered(range.joinToString("\n") { lines[it] }, range.first + 1)
    }

    /**
     * "page" is the only integer property. Only the first pair is made required, so at least one
     * pair must be given.
     */
    private fun schema(vararg properties: Pair<String, String>) = JsonObjectSchema.builder().apply {
        properties.forEach { (name, about) -> if (name == "page") addIntegerProperty(name, about) else addStringProperty(name, about) }
    }.required(properties.first().first).build()

    private fun globRegex(glob: String): Regex {
        val g = glob.trim().trimStart('/').let { if ('/' in it) it else "**/$it" }
        val parts = Regex("""\*\*/|\*\*|\*|\?""").split(g).map(Regex::escape)
        val wild = Regex("""\*\*/|\*\*|\*|\?""").findAll(g).map {
            when (it.value) { "**/" -> "(?:.*/)?"; "**" -> ".*"; "*" -> "[^/]*"; else -> "[^/]" }
        }.toList()
        // There is one fewer wildcard than parts, so the last part gets "".
        return Regex(parts.mapIndexed { i, p -> p + wild.getOrElse(i) { "" } }.joinToString(""))
    }

    private class Tool(
        override val name: String,
        private val description: String,
        override val parameters: JsonObjectSchema,
        private val body: suspend (JsonNode) -> String,
    ) : SessionTool {
        override fun specification(): ToolSpecification =
            ToolSpecification.builder().name(name).description(description).parameters(parameters).build()

        override suspend fun run(args: JsonNode) = body(args)
    }

    private companion object {
        /**
         * Caps both glob's listed paths and grep's listed lines.
         */
        const val MAX = 100
    }
}
