/*
 * Answers read_schema from the parsed SQL schema. run builds the diagram for the given root
 * through DatabaseManager. It then lists every table via overview, or finds the named table and
 * reports it via describe. Both success paths attach a summary and locations; no diagram or an
 * unknown table refuses the call with a Next hint in the text.
 */
package com.altatix.diagram.schema

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** `read_schema`: lists the tables of the folder's SQL schema, or reads one table. */
class ReadSchemaTool(private val manager: DatabaseManager) : AgentTool {
    override val name = "read_schema"
    override val title = "Reading the database schema"
    override val description =
        "Read the database schema from the folder's SQL migrations and schema files (never a live database): " +
            "without `table` it lists every table; with `table` it reads that table's columns, keys, " +
            "relationships and the migrations that touched it."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("table", "Optional: the table to read.")
        .addStringProperty("root", "Optional: the folder of the SQL files; empty for the whole folder.")
        .build()

    override suspend fun run(args: JsonNode): ToolResult {
        // path gives a missing node instead of null, so an absent root reads as empty, meaning the
        // whole folder; slashes at both ends are stripped.
        val root = args.path("root").asString("").trim('/')
        // A null diagram refuses the call, and the text names the root that was searched.
        val diagram = manager.diagram(root) ?: return ToolResult.refused(
            "No SQL files were found in ${root.ifEmpty { "the folder" }}. " +
                "Next: look for .sql migrations or schema files with list_files and pass their folder as root.",
        )
        // An absent or blank table asks for the list of every table.
        val asked = args.path("table").asString("").trim()
        if (asked.isEmpty()) {
            return ToolResult.success(
                overview(diagram),
                listOf(
                    ToolOutput("summary", "${diagram.tables.size} tables in ${root.ifEmpty { "the folder" }}"),
                    ToolOutput("locations", diagram.tables.map { CodeLocation(it.file, it.line, it.endLine, it.name) }),
                ),
            )
        }
        // The refusal lists at most 30 table names so a large schema does not flood the text.
        val table = find(diagram, asked) ?: return ToolResult.refused(
            "The schema has no table \"$asked\". Next: read_schema without table lists them: " +
                diagram.tables.take(30).joinToString { it.name } + ".",
        )
        return ToolResult.success(
            describe(diagram, table),
            listOf(
                ToolOutput("summary", "table ${table.name}"),
                ToolOutput("locations", listOf(CodeLocation(table.file, table.line, table.endLine, table.name))),
            ),
        )
    }

    companion object {
        /** The table named [name], ignoring case, quotes and a schema prefix. */
        fun find(diagram: SchemaDiagram, name: String): SchemaTable? =
            diagram.tables.firstOrNull { SqlSchema.key(it.name) == SqlSchema.key(name) }

        /** One table: its columns, key, foreign keys both ways, the migrations that touched it, file:line. */
        fun describe(diagram: SchemaDiagram, table: SchemaTable): String = buildString {
            appendLine("Table ${table.name} (${table.file}:${table.line}-${table.endLine})")
            table.columns.forEach { c ->
                val flags = listOfNotNull("PK".takeIf { c.name in table.primaryKey }, "NOT NULL".takeIf { c.notNull && c.name !in table.primaryKey })
                // A column whose file or line differs from the table's gets its own position: a
                // column at V3.sql:5 in a table at V1.sql:1 shows (added V3.sql:5).
                appendLine("- ${c.name} ${c.type}${flags.joinToString("") { " $it" }}" + if (c.file != table.file || c.line != table.line) " (added ${c.file}:${c.line})" else "")
            }
            if (table.primaryKey.isNotEmpty()) appendLine("Primary key: ${table.primaryKey.joinToString()}")
            // Edges are matched by exact table name; outgoing ones show both column lists,
            // incoming ones only the referencing table's.
            diagram.edges.filter { it.from == table.name }.forEach {
                appendLine("References: (${it.columns.joinToString()}) → ${it.to}(${it.toColumns.joinToString()}) at ${it.file}:${it.line}")
            }
            diagram.edges.filter { it.to == table.name }.forEach {
                appendLine("Referenced by: ${it.from}(${it.columns.joinToString()}) at ${it.file}:${it.line}")
            }
            val touched = diagram.migrations.filter { table.name in it.created || table.name in it.altered }
            // A migration counts when it created or altered the table; this last line has no
            // newline, and trimEnd drops the trailing one when it is absent.
            if (touched.isNotEmpty()) append("Migrations: ${touched.joinToString { it.file }}")
        }.trimEnd()

        /** Every table in one line. */
        fun overview(diagram: SchemaDiagram): String = diagram.tables.joinToString("\n") { t ->
            val refs = diagram.edges.filter { it.from == t.name }.map { it.to }.distinct()
            "${t.name} (${t.columns.size} columns" +
                (if (t.primaryKey.isEmpty()) "" else ", PK ${t.primaryKey.joinToString()}") + ")" +
                (if (refs.isEmpty()) "" else " → ${refs.joinToString()}") + " · ${t.file}:${t.line}"
        }.ifEmpty { "No CREATE TABLE statements in ${diagram.files.size} SQL files." }
    }
}
