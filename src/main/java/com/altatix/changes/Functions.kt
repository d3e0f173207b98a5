package com.altatix.changes

/** A function of a file: its [name] and 1-based lines [start]..[end]. */
internal data class Fn(val name: String, val start: Int, val end: Int)

/** Finds functions by simple per-language rules: a declaration, then its braces or (Python) its indentation. */
internal object Functions {
    private val BRACES = setOf(
        "kt", "kts", "java", "js", "jsx", "mjs", "cjs", "ts", "tsx", "go", "rs", "c", "h", "cc", "cpp", "hpp",
        "cs", "swift", "php", "scala", "groovy", "dart",
    )
    private val TYPED = setOf("java", "c", "h", "cc", "cpp", "hpp", "cs")
    private val SCRIPT = setOf("js", "jsx", "mjs", "cjs", "ts", "tsx")
    private val KEYWORD = Regex("""\b(?:fun|function|func|fn)\s+(?:\([^)]*\)\s*)?(?:<[^>]*>\s*)?(?:[\w<>?,]+\.)*(\w+)\s*[(<]""")
    private val ARROW = Regex("""^\s*(?:export\s+)?(?:const|let|var)\s+(\w+)\s*(?::[^=]+)?=\s*(?:async\s+)?(?:\([^)]*\)|\w+)\s*(?::[^=]+)?=>""")
    private val METHOD = Regex("""^\s*(?:[\w@]+\s+)*?[\w<>\[\],.?*&:]+\s+[*&]?(\w+)\s*\([^;]*$""")
    private val JS_METHOD = Regex("""^\s*(?:(?:public|private|protected|static|async|readonly|override|get|set)\s+)*(\w+)\s*\([^)]*\)\s*(?::\s*[^{]+)?\{\s*$""")
    private val DEF = Regex("""^\s*(?:async\s+)?def\s+(\w+)\s*\(""")
    private val NOT_NAMES = setOf("if", "for", "while", "switch", "catch", "return", "new", "else", "when", "throw", "do", "try", "synchronized", "using", "lock", "foreach")
    private val STRINGS = Regex(""""(?:\\.|[^"\\])*"|'(?:\\.|[^'\\])*'|`[^`]*`""")

    fun of(file: String, lines: List<String>): List<Fn> {
        val ext = file.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        if (ext == "py") return lines.indices.mapNotNull { i -> DEF.find(lines[i])?.let { Fn(it.groupValues[1], i + 1, indentEnd(lines, i) + 1) } }
        if (ext !in BRACES) return emptyList()
        return lines.indices.mapNotNull { i ->
            val line = lines[i]
            val keyword = KEYWORD.find(line) ?: ARROW.find(line).takeIf { ext in SCRIPT }
            val method = when {
                keyword != null -> null
                ext in TYPED -> METHOD.find(line)
                ext in SCRIPT -> JS_METHOD.find(line)
                else -> null
            }
            val name = (keyword ?: method)?.groupValues?.get(1) ?: return@mapNotNull null
            val first = line.trim().substringBefore(' ').substringBefore('(')
            if (name in NOT_NAMES || first in NOT_NAMES) return@mapNotNull null
            braceEnd(lines, i)?.let { Fn(name, i + 1, it + 1) }
        }
    }

    /** The innermost of [fns] holding [line]. */
    fun at(fns: List<Fn>, line: Int): Fn? = fns.filter { line in it.start..it.end }.minByOrNull { it.end - it.start }

    /** The last line of the declaration at [from]: its braces closed, or its expression body; null when it has no body. */
    private fun braceEnd(lines: List<String>, from: Int): Int? {
        var depth = 0
        var paren = 0
        var opened = false
        var expr = false
        for (i in from until lines.size) {
            for (c in lines[i].replace(STRINGS, "\"\"").substringBefore("//")) {
                when (c) {
                    '(' -> paren++
                    ')' -> paren--
                    '{' -> if (opened || paren == 0) { opened = true; depth++ }
                    '}' -> if (opened && --depth == 0) return i
                    '=' -> if (!opened && paren == 0) expr = true
                    ';' -> if (!opened && paren == 0) return if (expr) i else null
                }
            }
            if (opened || paren > 0) continue
            if (expr) return indentEnd(lines, i, indent(lines[from]))
            val next = lines.getOrNull(i + 1)?.trim().orEmpty()
            if (listOf("{", "=", ":", "throws", "->", ")").none { next.startsWith(it) }) return null
        }
        return null
    }

    /** The last line after [from] indented deeper than [base] (blank lines between them included). */
    private fun indentEnd(lines: List<String>, from: Int, base: Int = indent(lines[from])): Int {
        var end = from
        for (i in from + 1 until lines.size) {
            if (lines[i].isBlank()) continue
            if (indent(lines[i]) <= base) break
            end = i
        }
        return end
    }

    private fun indent(line: String) = line.length - line.trimStart().length
}
