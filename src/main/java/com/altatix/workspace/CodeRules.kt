/*
 * Supplies what the indexer scans with. Languages maps a path's extension to a language, Rules
 * holds per-language regexes for type, function, member-only method and field declarations, and
 * Source wraps one file: it blanks strings and comments while keeping columns, keeps the brace
 * depth at the start of each line, and finds where a declaration's header and body end. splitTop
 * and unbracketed are bracket-aware helpers for header text. A Source can be made only for a
 * language that Rules.of knows, as its constructor requires those rules.
 */
package com.altatix.workspace

/** The language of a source path by its extension; the indexed ones are [INDEXED]. */
internal object Languages {
    private val EXT = mapOf("kt" to "kotlin", "kts" to "kotlin", "java" to "java", "py" to "python", "js" to "javascript", "jsx" to "javascript",
        "mjs" to "javascript", "ts" to "typescript", "tsx" to "typescript", "go" to "go", "sql" to "sql", "md" to "markdown")
    /**
     * The languages that Rules.of has rules for; go, sql and markdown get a name but no rules.
     */
    val INDEXED = setOf("kotlin", "java", "python", "javascript", "typescript")

    /**
     * Reads the lowercased text after the file name's last dot, so Main.KT gives kotlin; no dot or
     * an unknown extension gives null.
     */
    fun of(path: String): String? = EXT[path.substringAfterLast('/').substringAfterLast('.', "").lowercase()]
}

/** The per-language rules: declarations by regex, bodies by braces (or indentation for Python). */
internal class Rules(
    val types: Regex,
    val functions: List<Regex>,
    /** Function rules that only hold at a type's member level (methods without a keyword). */
    val methods: List<Regex>,
    val field: Regex,
    val python: Boolean = false,
) {
    companion object {
        /**
         * Any run of annotations, each with an optional argument list and trailing whitespace.
         */
        private const val ANN = """(?:@[\w.]+(?:\([^)]*\))?\s+)*"""
        /**
         * Kotlin functions always carry fun, so no member-only rule is needed; the function rule
         * allows type parameters and a receiver as in `fun String.trimmed(`, and the field rule
         * may start after ( or , to catch constructor properties.
         */
        private val KOTLIN = Rules(
            Regex("""^\s*$ANN(?<mods>(?:(?:public|private|protected|internal|abstract|open|final|sealed|data|enum|annotation|inner|value|inline|expect|actual|fun)\s+)*)(?<kind>class|interface|object)\s+(?<name>\w+)"""),
            listOf(Regex("""^\s*$ANN(?:(?:public|private|protected|internal|override|open|final|abstract|suspend|inline|operator|infix|tailrec|external|actual|expect)\s+)*fun\s+(?:<[^>]*>\s*)?(?:[\w.]+(?:<[^>]*>)?\??\.)?(?<name>\w+)\s*\(""")),
            emptyList(),
            Regex("""(?:^|[\s(,])(?:(?:private|protected|internal|public|override|open|lateinit|const|final|abstract)\s+)*(?:val|var)\s+(?<name>\w+)(?:\s*:\s*[\w.]+(?:<[^>]*>)?\??)?"""),
        )
        /**
         * Java has no free functions: its method rule applies only at member level, with an
         * optional return-type group the indexer requires except for constructors; a field is a
         * type and name before = or ;.
         */
        private val JAVA = Rules(
            Regex("""^\s*$ANN(?<mods>(?:(?:public|private|protected|static|final|abstract|sealed|non-sealed|strictfp)\s+)*)(?<kind>class|interface|enum|record|@interface)\s+(?<name>\w+)"""),
            emptyList(),
            listOf(Regex("""^\s*$ANN(?:(?:public|private|protected|static|final|abstract|synchronized|native|default|strictfp)\s+)*(?:<[^>]*>\s+)?(?:(?<type>[\w.$]+(?:<[^()]*>)?(?:\[])*)\s+)?(?<name>\w+)\s*\(""")),
            Regex("""^\s*(?:(?:public|private|protected|static|final|transient|volatile)\s+)*[\w.$]+(?:<[^()=]*>)?(?:\[])*\s+(?<name>\w+)\s*[=;]"""),
        )
        /**
         * Shared by JavaScript and TypeScript: function declarations, and const, let or var bound
         * to a function, an arrow function or a ( left open at the line's end; methods may carry
         * modifiers, get or set, a generator * or a # name.
         */
        private val SCRIPT = Rules(
            Regex("""^\s*(?:export\s+)?(?:default\s+)?(?:declare\s+)?(?<mods>(?:abstract\s+)?)(?<kind>class|interface|enum|type)\s+(?<name>\w+)"""),
            listOf(
                Regex("""^\s*(?:export\s+)?(?:default\s+)?(?:async\s+)?function\s*\*?\s*(?<name>\w+)\s*[<(]"""),
                Regex("""^\s*(?:export\s+)?(?:const|let|var)\s+(?<name>\w+)\s*(?::[^=]+)?=\s*(?:async\s+)?(?:function\b|\([^)]*\)\s*(?::[^=]+)?=>|\(\s*$|\w+\s*=>)"""),
            ),
            listOf(Regex("""^\s*(?:(?:public|private|protected|static|async|readonly|override|abstract|get|set)\s+)*\*?#?(?<name>\w+)\s*[?!]?\s*(?:<[^>]*>)?\s*\(""")),
            Regex("""^\s*(?:(?:public|private|protected|static|readonly|declare)\s+)*(?<name>#?\w+)\s*[?!]?\s*(?::[^=;(]+)?(?:[=;]|$)"""),
        )
        /**
         * The empty mods group gives kind() the group it reads; a field is a name assigned with a
         * single =, optionally annotated, so == does not match.
         */
        private val PYTHON = Rules(
            Regex("""^\s*(?<mods>)(?<kind>class)\s+(?<name>\w+)"""),
            listOf(Regex("""^\s*(?:async\s+)?def\s+(?<name>\w+)\s*\(""")),
            emptyList(),
            Regex("""^\s*(?<name>\w+)\s*(?::[^=]+)?=(?!=)"""),
            python = true,
        )

        fun of(language: String): Rules? = when (language) {
            "kotlin" -> KOTLIN
            "java" -> JAVA
            "javascript", "typescript" -> SCRIPT
            "python" -> PYTHON
            else -> null
        }

        /**
         * Words that may precede a parenthesis without naming a function; the indexer skips
         * declarations and calls with these names, and Java matches whose return type is one.
         */
        val KEYWORDS = ("if for while switch when catch return new throw else case do try synchronized yield await import package " +
            "super this typeof function fun def class elif with assert not and or in is lambda print").split(' ').toSet()
    }
}

/** One source file: its lines, the same lines with strings and comments blanked, and brace depths. */
internal class Source(val path: String, val language: String, val raw: List<String>) {
    val rules = Rules.of(language)!!
    val python get() = rules.python
    /**
     * Same line count as raw and, up to any line comment, the same columns, so positions found
     * here apply to raw as well.
     */
    val clean: List<String> = blank(raw)

    /** The brace depth at the start of each line (indentation for Python). */
    val depth: IntArray = IntArray(raw.size + 1).also { d ->
        clean.forEachIndexed { i, s ->
            d[i + 1] = if (python) 0 else d[i] + s.count { it == '{' } - s.count { it == '}' }
        }
    }

    /**
     * Leading whitespace characters of the raw line, a tab counting as one; Python reads this
     * instead of depth, which stays 0 on every Python line.
     */
    fun indent(i: Int) = raw[i].length - raw[i].trimStart().length
    /**
     * Comment-only lines count as blank.
     */
    fun blankAt(i: Int) = clean[i].isBlank()

    /** The last line of the declaration scanned from [line], [col], and the line and column where its header stops. */
    fun declaration(line: Int, col: Int): Triple<Int, Int, Int> =
        if (python) pythonEnd(line, col) else braceEnd(line, col)

    private fun braceEnd(line: Int, col: Int): Triple<Int, Int, Int> {
        var depth = 0
        var headLine = -1
        var headCol = -1
        var l = line
        var c = col
        while (l < clean.size) {
            val s = clean[l]
            while (c < s.length) {
                val ch = s[c]
                if (depth == 0 && headLine < 0 && (ch == '{' || ch == ';' ||
                        ch == '=' && s.getOrNull(c + 1) != '=' && s.getOrNull(c + 1) != '>' && (c == 0 || s[c - 1] !in "=!<>"))) {
                    headLine = l
                    headCol = c
                }
                when (ch) {
                    '(', '[', '{' -> depth++
                    ')', ']', '}' -> if (--depth < 0) return Triple(l, headOr(headLine, l), headOr(headCol, c))
                    ';' -> if (depth == 0) return Triple(l, headOr(headLine, l), headOr(headCol, c))
                }
                c++
            }
            if (depth == 0 && !continues(l)) return Triple(l, headOr(headLine, l), headOr(headCol, s.length))
            l++
            c = 0
        }
        return Triple(clean.size - 1, headOr(headLine, clean.size - 1), headOr(headCol, 0))
    }

    private fun headOr(head: Int, other: Int) = if (head >= 0) head else other

    private fun pythonEnd(line: Int, col: Int): Triple<Int, Int, Int> {
        var depth = 0
        var l = line
        var c = col
        var head: Pair<Int, Int>? = null
        // The header ends at the first colon outside brackets, so in `def f(x: int) -> str:` it is
        // the last colon; with none, the declaration is its first line alone.
        while (head == null && l < clean.size) {
            val s = clean[l]
            while (c < s.length && head == null) {
                when (s[c]) {
                    '(', '[', '{' -> depth++
                    ')', ']', '}' -> depth--
                    ':' -> if (depth == 0) head = l to c
                }
                c++
            }
            if (head == null) { l++; c = 0 }
        }
        val (hl, hc) = head ?: return Triple(line, line, clean[line].length)
        val own = indent(line)
        var end = hl
        // The body runs to the last non-blank line indented deeper than the declaration's first
        // line; blank and comment-only lines neither end nor extend it, and a one-line def ends on
        // its header line.
        for (j in hl + 1 until clean.size) {
            if (blankAt(j)) continue
            if (indent(j) <= own) break
            end = j
        }
        return Triple(end, hl, hc)
    }

    /** Whether the statement on line [l] goes on to the next line. */
    fun continues(l: Int): Boolean {
        val s = clean[l].trimEnd()
        // A line continues when it ends with a comma, opening bracket, =, arrow, colon, &&, ||, +
        // or dot, or when the next non-blank line starts with a brace, closer, dot, operator or a
        // where, throws, extends, implements or by clause: `foo(a,` continues, as does a line
        // followed by `.map {`.
        if (CONTINUE_END.any { s.endsWith(it) }) return true
        val next = (l + 1 until clean.size).firstOrNull { !blankAt(it) } ?: return false
        val t = clean[next].trimStart()
        return CONTINUE_START.any { t.startsWith(it) } || Regex("""^(where|throws|extends|implements|by)\b""").containsMatchIn(t)
    }

    /**
     * Keeps quote characters but turns string contents and block comments into spaces of the same
     * width, and cuts the line at a line comment. Triple-quoted strings, block comments and
     * JavaScript or TypeScript template strings stay open across lines, while an unclosed
     * one-character quote ends with its line.
     */
    private fun blank(lines: List<String>): List<String> {
        var open: String? = null
        val template = language == "javascript" || language == "typescript"
        return lines.map { line ->
            val out = StringBuilder(line.length)
            var i = 0
            while (i < line.length) {
                val ch = line[i]
                val o = open
                if (o != null) {
                    when {
                        // A backslash in a one-character quote blanks itself and the next
                        // character as two spaces, so an escaped quote does not close the string.
                        o.length == 1 && ch == '\\' -> { out.append(if (i + 1 < line.length) "  " else " "); i += 2 }
                        line.startsWith(o, i) -> { out.append(if (o == "*/") "  " else o); i += o.length; open = null }
                        else -> { out.append(' '); i++ }
                    }
                    continue
                }
                when {
                    (python && ch == '#') || (!python && line.startsWith("//", i)) -> break
                    !python && line.startsWith("/*", i) -> { open = "*/"; out.append("  "); i += 2 }
                    line.startsWith("\"\"\"", i) || (python && line.startsWith("'''", i)) -> {
                        open = line.substring(i, i + 3); out.append(open); i += 3
                    }
                    ch == '"' || ch == '\'' || (template && ch == '`') -> { open = ch.toString(); out.append(ch); i++ }
                    else -> { out.append(ch); i++ }
                }
            }
            if (open == "\"" || open == "'") open = null
            out.toString()
        }
    }

    private companion object {
        val CONTINUE_END = listOf(",", "(", "[", "=", "->", "=>", ":", "&&", "||", "+", ".")
        val CONTINUE_START = listOf("{", ".", "?.", ":", ")", "]", "=", "->", "=>", "&&", "||", "?")
    }
}

/** The lines of a file's [text], without the empty one after a final newline. */
internal fun textLines(text: String): List<String> = text.lines().let { if (it.size > 1 && it.last().isEmpty()) it.dropLast(1) else it }

/** Splits [text] at commas outside brackets. */
internal fun splitTop(text: String): List<String> {
    val parts = mutableListOf<String>()
    var depth = 0
    var from = 0
    // A > after - or = belongs to an arrow and closes nothing: `Map<K, V>, f: (A) -> B` splits
    // into `Map<K, V>` and `f: (A) -> B`.
    text.forEachIndexed { i, ch ->
        when (ch) {
            '(', '[', '{', '<' -> depth++
            ')', ']', '}', '>' -> if (text.getOrNull(i - 1) != '-' && text.getOrNull(i - 1) != '=') depth--
            ',' -> if (depth == 0) { parts += text.substring(from, i); from = i + 1 }
        }
    }
    parts += text.substring(from)
    // Parts are trimmed and empty ones dropped, so blank text gives none.
    return parts.map { it.trim() }.filter { it.isNotEmpty() }
}

/** [text] without its bracketed parts: `<…>` and `(…)`. */
internal fun unbracketed(text: String): String {
    val out = StringBuilder()
    var depth = 0
    // Skips nested brackets whole, drops a stray closer without going below depth 0 and keeps the
    // text of ->: `Foo<T>(x) : Bar` gives `Foo : Bar`.
    text.forEachIndexed { i, ch ->
        when {
            ch == '(' || ch == '<' -> depth++
            (ch == ')' || ch == '>') && text.getOrNull(i - 1) != '-' -> depth = maxOf(0, depth - 1)
            depth == 0 -> out.append(ch)
        }
    }
    return out.toString()
}
