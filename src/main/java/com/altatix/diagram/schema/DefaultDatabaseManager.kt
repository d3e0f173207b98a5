package com.altatix.diagram.schema

import com.altatix.workspace.WorkspaceManager

/** Reads schemas from the open folder's .sql files, in migration order (file paths in natural order). */
class DefaultDatabaseManager(private val workspace: WorkspaceManager) : DatabaseManager {

    /** The folders holding .sql files: migration or schema folders first, then those with more files. */
    suspend fun roots(): List<SchemaRoot> =
        sqlFiles().groupBy { it.substringBeforeLast('/', "") }
            .map { (dir, files) -> SchemaRoot(dir, files.size) }
            .sortedWith(compareByDescending<SchemaRoot> { HINT.containsMatchIn(it.dir) }.thenByDescending { it.files }.thenBy { it.dir })

    override suspend fun diagram(root: String): SchemaDiagram? {
        val dir = root.trim('/')
        val files = sqlFiles().filter { dir.isEmpty() || it == dir || it.startsWith("$dir/") }.sortedWith(NATURAL)
        if (files.isEmpty()) return null
        val schema = SqlSchema()
        files.forEach { schema.read(it, workspace.file(it).decodeToString()) }
        return schema.diagram(dir, files)
    }

    private suspend fun sqlFiles(): List<String> =
        if (workspace.root == null) emptyList() else workspace.tree().files.filter { it.endsWith(".sql", ignoreCase = true) }

    private companion object {
        val HINT = Regex("migrat|schema|db|sql", RegexOption.IGNORE_CASE)
        val CHUNK = Regex("""\d+|\D+""")

        /** V2 before V10: digit runs compare as numbers. */
        val NATURAL = Comparator<String> { a, b ->
            val x = CHUNK.findAll(a).map { it.value }.toList()
            val y = CHUNK.findAll(b).map { it.value }.toList()
            x.zip(y).firstNotNullOfOrNull { (p, q) ->
                val c = if (p[0].isDigit() && q[0].isDigit()) {
                    compareValuesBy(p.trimStart('0'), q.trimStart('0'), { it.length }, { it })
                } else {
                    p.compareTo(q)
                }
                c.takeIf { it != 0 }
            } ?: (x.size - y.size)
        }
    }
}
