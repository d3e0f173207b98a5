/*
 * Builds the schema context section by looking up the diagram for the requested root. It then
 * either describes the selected table with its location, or lists the diagram's tables within a
 * size bound. When the context has no database entry, there is no manager, or no diagram matches,
 * no section is produced.
 */
package com.altatix.assistant.chat.context

import com.altatix.ai.session.RunawayGuard
import com.altatix.client.response.CodeLocation
import com.altatix.diagram.schema.DatabaseManager
import com.altatix.diagram.schema.ReadSchemaTool

/**
 * The schema diagram the user is looking at, and the table they selected in it, if any.
 */
class SchemaFocus(
    private val schemas: DatabaseManager?,
) : ContextProvider {
    override val id = "schema"

    override suspend fun provide(asked: Asked): ContextSection? {
        val at = asked.context?.database ?: return null
        // Slashes are trimmed from both ends of the root before lookup, so /db/ and db find the
        // same diagram.
        val diagram = schemas?.diagram(at.root.trim('/')) ?: return null

        // A table name that ReadSchemaTool.find cannot match leaves table null, which falls back
        // to the overview branch.
        val table = at.table?.let { ReadSchemaTool.find(diagram, it) }
        // An empty root is named as the whole folder in the prose, while root= still shows the raw
        // empty value.
        val where = "the schema view of ${diagram.root.ifEmpty { "the whole folder" }} (root=${diagram.root})"

        return if (table != null) {
            ContextSection(
                text =
                    buildString {
                        appendLine("The user is in $where, looking at the table ${table.name}. Read the rest with read_schema.")
                        appendLine()
                        append(ReadSchemaTool.describe(diagram, table))
                    },
                seen = listOf(CodeLocation(table.file, table.line, table.endLine, table.name)),
            )
        } else {
            // Unlike the table branch, this branch passes no seen locations.
            ContextSection(
                text =
                    buildString {
                        appendLine("The user is in $where. Its tables:")
                        appendLine()
                        append(
                            RunawayGuard.lines(
                                ReadSchemaTool.overview(diagram),
                                MAX_SCHEMA,
                                "read_schema lists and reads every table.",
                            ),
                        )
                    },
            )
        }
    }

    private companion object {
        const val MAX_SCHEMA = 8_000
    }
}
