package com.altatix.ai.session

import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * A session's own folder tools: `glob` over the folder's [files], `grep` through them and a paged
 * `read_file` over [readFile] (null when a file is refused or unreadable), [pageChars] a page.
 * [truncated] says the file list is cut; [onSee] gets each line range (1-based, inclusive) a call shows.
 */
class FileTools(
    private val files: suspend () -> List<String>,
    private val readFile: suspend (path: String) -> String?,
    private val truncated: suspend () -> Boolean,
    private val pageChars: Int,
    private val onSee: (file: String, start: Int, end: Int) -> Unit,
) {
    /** glob, grep and read_file, in that order. */
    fun all(): List<SessionTool> = listOf(
        Tool("glob", "Find the folder's files whose paths match a glob pattern, e.g. `**/*.kt` or `src/**/User*`.",
            JsonObjectSchema.builder().addStringProperty("pattern", "The glob; `*` within a folder, `**` across folders.").required("pattern").build(),
            ::glob),
        Tool("grep", "Find the lines matching a regular expression (case-insensitive) in the folder's files, optionally only files matching a glob.",
            JsonObjectSchema.builder().addStringProperty("pattern", "A regular expression, or plain text.")
                .addStringProperty("glob", "Optional: only files matching this glob.").required("pattern").build(),
            ::grep),
        Tool("read_file", "Read a file of the folder with line numbers, one page of about $pageChars characters at a time.",
            JsonObjectSchema.builder().addStringProperty("path", "The file's path from the folder's root.")
                .addIntegerProperty("page", "The page, from 1; 1 when left out.").required("path").build(),
            ::read),
    )

    private suspend fun glob(args: JsonNode): String {
        val pattern = text(args, "pattern") ?: throw SessionRefusal("pattern is required.\nNext: give a glob, e.g. `**/*.kt`.")
        val regex = globRegex(pattern)
        val hits = files().filter { regex.matches(it) }
        val cut = if (truncated()) " The folder's file list is cut; some files are not searched." else ""
        if (hits.isEmpty()) return "No file matches $pattern.$cut"
        return "${hits.size} file${if (hits.size == 1) "" else "s"} match $pattern.$cut\n" +
            hits.take(MAX_FILES).joinToString("\n") + if (hits.size > MAX_FILES) "\n…and ${hits.size - MAX_FILES} more." else ""
    }

    private suspend fun grep(args: JsonNode): String {
        val pattern = text(args, "pattern") ?: throw SessionRefusal("pattern is required.\nNext: give a regular expression or plain text to find.")
        val regex = runCatching { Regex(pattern, RegexOption.IGNORE_CASE) }.getOrElse { Regex(Regex.escape(pattern), RegexOption.IGNORE_CASE) }
        val only = text(args, "glob")?.let(::globRegex)
        val hits = mutableListOf<String>()
        var total = 0
        val inFiles = mutableSetOf<String>()
        for (file in files().filter { only == null || only.matches(it) }) {
            val content = readFile(file) ?: continue
            if ('\u0000' in content) continue
            content.lines().forEachIndexed { i, line ->
                if (!regex.containsMatchIn(line)) return@forEachIndexed
                total++
                inFiles += file
                if (hits.size < MAX_LINES) {
                    hits += "$file:${i + 1}: ${line.trim().take(200)}"
                    onSee(file, i + 1, i + 1)
                }
            }
        }
        if (total == 0) return "No line matches $pattern."
        return "$total line${if (total == 1) "" else "s"} in ${inFiles.size} file${if (inFiles.size == 1) "" else "s"} match $pattern.\n" +
            hits.joinToString("\n") + if (total > hits.size) "\n…and ${total - hits.size} more; narrow the pattern or the glob." else ""
    }

    private suspend fun read(args: JsonNode): String {
        val path = text(args, "path")?.trimStart('/') ?: throw SessionRefusal("path is required.\nNext: give the file's path from the folder's root.")
        val content = readFile(path) ?: throw SessionRefusal("$path is not a readable file of the folder.\nNext: find its path with glob.")
        val lines = content.lines()
        val pages = mutableListOf<IntRange>()
        var start = 0
        while (start < lines.size) {
            var end = start
            var size = lines[start].length + 1
            while (end + 1 < lines.size && size + lines[end + 1].length + 1 <= pageChars) size += lines[++end].length + 1
            pages += start..end
            start = end + 1
        }
        val page = args.get("page")?.asInt(1) ?: 1
        val range = pages.getOrNull(page - 1)
            ?: throw SessionRefusal("$path has ${pages.size} page${if (pages.size == 1) "" else "s"}; page $page is not one.\nNext: read pages 1 to ${pages.size}.")
        onSee(path, range.first + 1, range.last + 1)
        val width = (range.last + 1).toString().length
        return "$path, lines ${range.first + 1}-${range.last + 1} of ${lines.size} (page $page of ${pages.size}).\n" +
            range.joinToString("\n") { "${(it + 1).toString().padStart(width)} | ${lines[it]}" }
    }

    private fun text(args: JsonNode, name: String) = args.get(name)?.takeIf { !it.isNull }?.asString()?.trim()?.ifEmpty { null }

    private fun globRegex(glob: String): Regex {
        val g = glob.trim().trimStart('/').let { if ('/' in it) it else "**/$it" }
        val out = StringBuilder()
        var i = 0
        while (i < g.length) {
            when {
                g.startsWith("**/", i) -> { out.append("(?:.*/)?"); i += 3 }
                g.startsWith("**", i) -> { out.append(".*"); i += 2 }
                g[i] == '*' -> { out.append("[^/]*"); i++ }
                g[i] == '?' -> { out.append("[^/]"); i++ }
                else -> { out.append(Regex.escape(g[i].toString())); i++ }
            }
        }
        return Regex(out.toString())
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
        const val MAX_FILES = 200
        const val MAX_LINES = 100
    }
}
