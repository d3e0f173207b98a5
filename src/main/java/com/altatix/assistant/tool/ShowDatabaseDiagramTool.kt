/*
 * Builds a database schema card from SQL files that DefaultDatabaseManager finds in the workspace.
 * The call first requires at least one schema root, then picks the requested root or the first one
 * found, asks the manager for its diagram, and reports table, relationship and migration counts to
 * both the model and the widget. No database connection is made here; only the manager's roots and
 * diagram are read.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.string
import com.altatix.client.response.WidgetResponse
import com.altatix.diagram.schema.DefaultDatabaseManager
import com.altatix.workspace.WorkspaceManager

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

class ShowDatabaseDiagramTool(workspace: WorkspaceManager) : AiTool {
    /**
     * The manager is built once with the tool and reused across calls.
     */
    private val database = DefaultDatabaseManager(workspace)

    override val name = "show_database_diagram"
    override val title = "Drawing a database schema"
    override val description =
        "Put a source-linked database schema diagram in chat from SQL migrations or schema files. " +
            "Use it for tables, columns, primary keys, foreign keys, migration order, and relationships. " +
            "It reads files locally and never connects to a database."
    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("root", "Optional SQL directory; use a path from list_files.")
        .addStringProperty("title", "A short name for the schema hunt.")
        .required("title")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // Roots are checked even when a root argument is given, so a workspace without schema
        // files fails before the argument is read.
        val roots = database.roots()
        if (roots.isEmpty()) {
            throw ToolFailure(
                "No SQL schema files were found.",
                "look for .sql migrations or schema files with list_files.",
            )
        }

        // Slashes are trimmed from both ends and a blank result falls back to the first root's
        // dir, so "/db/" becomes "db" and "/" uses the first root.
        val root = string(args, "root")?.trim('/')
            ?.takeIf { it.isNotBlank() }
            ?: roots.first().dir
        // A null diagram means no schema was found at that root, which gives a failure naming it.
        val diagram = database.diagram(root)
            ?: throw ToolFailure("No SQL schema was found at $root.")
        // The title defaults to "Database schema" and is cut to 80 characters.
        val title = (string(args, "title") ?: "Database schema").take(80)

        // The widget data holds only counts plus the first file and the first table's line, each
        // null when its list is empty.
        return ToolResult(
            text = "The user now sees the database schema hunt $title: " +
                "${diagram.tables.size} tables and ${diagram.edges.size} relationships across " +
                "${diagram.migrations.size} migration steps.",
            summary = title,
            widget = WidgetResponse(
                id = Widgets.id(context),
                component = "database_diagram",
                title = title,
                data = mapOf(
                    "root" to diagram.root,
                    "tables" to diagram.tables.size,
                    "relations" to diagram.edges.size,
                    "migrations" to diagram.migrations.size,
                    "file" to diagram.files.firstOrNull(),
                    "startLine" to diagram.tables.firstOrNull()?.line,
                ),
            ),
            next = "the schema card is on screen. Mention one relationship or migration insight, not a table-by-table inventory.",
        )
    }
}
