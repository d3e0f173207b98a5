/*
 * Turns SQL DDL text into a schema snapshot. statements() blanks comments and cuts the text at
 * semicolons outside quotes, keeping each statement's first and last line. read() applies each
 * statement to shared mutable state: tables, foreign-key edges and one migration entry per file.
 * Because state builds up, read() must be called once per file in migration order and diagram()
 * after the last file; a later file's ALTER or DROP only affects tables that an earlier read
 * created.
 */
package com.altatix.diagram.schema

/**
 * Reads CREATE TABLE, ALTER TABLE (ADD COLUMN, ADD CONSTRAINT … FOREIGN KEY / PRIMARY KEY, DROP COLUMN)
 * and DROP TABLE statements from SQL files given in migration order, and builds the [SchemaDiagram].
 */
internal class SqlSchema {
    private class Table(val name: String, val file: String, val line: Int, val endLine: Int) {
        val columns = mutableListOf<SchemaColumn>()
        val primaryKey = mutableListOf<String>()
    }

    /**
     * Keyed by key(name). A table created again under the same key replaces its entry but keeps
     * its first position in the diagram's table order.
     */
    private val tables = LinkedHashMap<String, Table>()
    /**
     * Edges survive across files. They are removed only when a DROP TABLE names either end.
     */
    private val edges = mutableListOf<SchemaEdge>()
    private val migrations = mutableListOf<SchemaMigration>()

    /** Reads one file's statements on top of the schema so far. */
    fun read(file: String, text: String) {
        val created = mutableListOf<String>()
        val altered = mutableListOf<String>()
        for ((sql, line, endLine) in statements(text)) {
            // The CREATE match ends at the body's opening parenthesis, so m.range.last is that
            // index; close() finds its partner and parts() splits the body into elements.
            CREATE.find(sql)?.let { m ->
                val open = m.range.last
                val table = Table(unquote(m.groupValues[1]), file, line, endLine)
                tables[key(table.name)] = table
                parts(sql.substring(open + 1, close(sql, open))).forEach { element(table.name, it, file, line) }
                created += table.name
            }
            ALTER.find(sql)?.let { m ->
                val table = tables[key(m.groupValues[1])] ?: return@let
                for (action in parts(m.groupValues[2])) {
                    // ADD passes everything after "ADD [COLUMN]" to element(), so "ADD CONSTRAINT
                    // fk FOREIGN KEY (a) REFERENCES t(id)" becomes an edge the same way a column
                    // does.
                    ADD.find(action)?.let { element(table.name, it.groupValues[1], file, line) }
                    DROP_COLUMN.find(action)?.let { d -> table.columns.removeIf { key(it.name) == key(d.groupValues[1]) } }
                }
                // A table created in the same file is reported only as created.
                if (table.name !in altered && table.name !in created) altered += table.name
            }
            DROP_TABLE.find(sql)?.let { m ->
                val gone = tables.remove(key(m.groupValues[1])) ?: return@let
                edges.removeIf { key(it.from) == key(gone.name) || key(it.to) == key(gone.name) }
                // A dropped table is listed as altered, even when this file created it.
                altered += gone.name
            }
        }
        // Each file gets an entry, even one with no recognised statements.
        migrations += SchemaMigration(file, created, altered)
    }

    fun diagram(root: String, files: List<String>) = SchemaDiagram(
        root = root,
        tables = tables.values.map { SchemaTable(it.name, it.file, it.line, it.endLine, it.columns.toList(), it.primaryKey.toList()) },
        edges = edges.map { e -> e.copy(to = tables[key(e.to)]?.name ?: e.to) },
        migrations = migrations.toList(),
        files = files,
    )

    /** One element of a table body or an ADD action: a column or a table constraint. */
    private fun element(tableName: String, text: String, file: String, line: Int) {
        val table = tables[key(tableName)] ?: return
        // Strips a leading "CONSTRAINT name" so the named and unnamed forms match the same
        // branches.
        val body = CONSTRAINT.replace(text.trim(), "")
        when {
            body.startsWith("PRIMARY KEY", ignoreCase = true) -> table.primaryKey += columns(body)
            body.startsWith("FOREIGN KEY", ignoreCase = true) ->
                REFERENCES.find(body)?.let { edges += edge(table.name, columns(body), it, file, line) }
            // Index, unique and check lines are dropped. "key varchar(10)" is still read as a
            // column, because a digit follows the parenthesis.
            SKIP.containsMatchIn(body) -> Unit
            else -> COLUMN.find(body)?.let { m ->
                val name = unquote(m.groupValues[1])
                // The leading space lets KEYWORD's \s match at the start. For " INT NOT NULL
                // DEFAULT 0", the first keyword is at index 4, so the type is "INT"; " TEXT" has
                // no keyword, so the whole of it is the type.
                val rest = " " + m.groupValues[2]
                val type = rest.substring(0, KEYWORD.find(rest)?.range?.first ?: rest.length).trim()
                val primary = rest.contains("PRIMARY KEY", ignoreCase = true)
                if (primary) table.primaryKey += name
                // A PRIMARY KEY column counts as not null.
                table.columns += SchemaColumn(name, type, primary || NOT_NULL.containsMatchIn(rest), file, line)
                REFERENCES.find(rest)?.let { edges += edge(table.name, listOf(name), it, file, line) }
            }
        }
    }

    /**
     * toColumns is empty when REFERENCES gives no column list.
     */
    private fun edge(from: String, cols: List<String>, ref: MatchResult, file: String, line: Int) =
        SchemaEdge(from, cols, unquote(ref.groupValues[1]), ref.groupValues[2].split(',').map(::unquote).filter { it.isNotEmpty() }, file, line)

    companion object {
        // One name: double-quoted, backquoted, bracketed or bare, optionally dotted with schema
        // prefixes.
        private const val NAME = """(?:"[^"]+"|`[^`]+`|\[[^\]]+]|[\w$]+)(?:\s*\.\s*(?:"[^"]+"|`[^`]+`|\[[^\]]+]|[\w$]+))*"""
        private val O = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        private val CREATE = Regex("""^CREATE\s+(?:OR\s+REPLACE\s+)?(?:(?:GLOBAL|LOCAL)\s+)?(?:TEMP(?:ORARY)?\s+|UNLOGGED\s+)?TABLE\s+(?:IF\s+NOT\s+EXISTS\s+)?($NAME)\s*\(""", O)
        private val ALTER = Regex("""^ALTER\s+TABLE\s+(?:IF\s+EXISTS\s+)?(?:ONLY\s+)?($NAME)\s+(.*)$""", O)
        private val DROP_TABLE = Regex("""^DROP\s+TABLE\s+(?:IF\s+EXISTS\s+)?($NAME)""", O)
        private val ADD = Regex("""^ADD\s+(?:COLUMN\s+)?(?:IF\s+NOT\s+EXISTS\s+)?(.*)$""", O)
        private val DROP_COLUMN = Regex("""^DROP\s+COLUMN\s+(?:IF\s+EXISTS\s+)?($NAME)""", O)
        private val CONSTRAINT = Regex("""^CONSTRAINT\s+$NAME\s+""", O)
        private val SKIP = Regex("""^(?:(?:UNIQUE|INDEX|EXCLUDE|FULLTEXT)\b|CHECK\s*\(|KEY\b\s*(?:$NAME\s*)?(?:USING\s+\w+\s*)?\(\s*[^\d\s)'])""", O)
        private val COLUMN = Regex("""^($NAME)\s+(.*)$""", O)
        private val KEYWORD = Regex("""\s(?:NOT\s+NULL|NULL|PRIMARY\s+KEY|REFERENCES|DEFAULT|UNIQUE|CHECK|CONSTRAINT|GENERATED|COLLATE|AUTO_INCREMENT|AUTOINCREMENT|IDENTITY)\b""", O)
        private val NOT_NULL = Regex("""\bNOT\s+NULL\b""", O)
        private val REFERENCES = Regex("""REFERENCES\s+($NAME)\s*(?:\(([^)]*)\))?""", O)

        /** A table name as written, without its quotes, keeping a schema prefix. */
        fun unquote(name: String) = name.filterNot { it in "\"`[] \t\r\n" }

        /** How a table is looked up: without quotes, schema prefix or case. */
        fun key(name: String) = unquote(name).substringAfterLast('.').lowercase()

        // Reads the first parenthesised list only. For "FOREIGN KEY (a, b) REFERENCES t(x)" it
        // gives a and b.
        private fun columns(text: String) =
            text.substringAfter('(').substringBefore(')').split(',').map(::unquote).filter { it.isNotEmpty() }

        /** The index of the parenthesis closing the one at [open]. */
        private fun close(s: String, open: Int): Int {
            var depth = 0
            for (i in open until s.length) {
                if (s[i] == '(') depth++ else if (s[i] == ')' && --depth == 0) return i
            }
            // An unbalanced body runs to the end of the statement.
            return s.length
        }

        /** [s] split at the commas outside parentheses. */
        private fun parts(s: String): List<String> {
            val out = mutableListOf<String>()
            var depth = 0
            var start = 0
            s.forEachIndexed { i, c ->
                if (c == '(') depth++ else if (c == ')') depth-- else if (c == ',' && depth == 0) {
                    out += s.substring(start, i).trim(); start = i + 1
                }
            }
            out += s.substring(start).trim()
            return out.filter { it.isNotEmpty() }
        }

        /** The statements of [text] with comments blanked, each with its first and last line. */
        fun statements(text: String): List<Triple<String, Int, Int>> {
            val clean = StringBuilder(text)
            var i = 0
            var quote: Char? = null
            while (i < clean.length) {
                val c = clean[i]
                when {
                    quote != null -> if (c == quote) quote = null
                    c == '\'' || c == '"' -> quote = c
                    // A line comment is blanked up to the newline. The newline is kept, so line
                    // numbers stay right.
                    c == '-' && clean.getOrNull(i + 1) == '-' -> while (i < clean.length && clean[i] != '\n') clean[i++] = ' '
                    c == '/' && clean.getOrNull(i + 1) == '*' -> {
                        val end = clean.indexOf("*/", i + 2).let { if (it < 0) clean.length else it + 2 }
                        // A block comment is blanked except for its newlines; an unclosed one runs
                        // to the end of the text.
                        while (i < end) { if (clean[i] != '\n') clean[i] = ' '; i++ }
                        continue
                    }
                    // Only a semicolon outside quotes becomes the split marker.
                    c == ';' -> clean[i] = '\u0000'
                }
                i++
            }
            val out = mutableListOf<Triple<String, Int, Int>>()
            var offset = 0
            for (part in clean.split('\u0000')) {
                val first = part.indexOfFirst { !it.isWhitespace() }
                if (first >= 0) {
                    val last = part.indexOfLast { !it.isWhitespace() }
                    val line = 1 + clean.substring(0, offset + first).count { it == '\n' }
                    out += Triple(part.trim(), line, line + part.substring(first, last).count { it == '\n' })
                }
                // The +1 accounts for the marker character that split() consumed.
                offset += part.length + 1
            }
            return out
        }
    }
}
