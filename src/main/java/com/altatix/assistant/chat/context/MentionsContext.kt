/*
 * Turns the @-mentions in a question into one block of prompt text. It covers cloud resources,
 * database tables read from a schema diagram, and code symbols, files or folders from the
 * workspace index. provide splits the first five mentions by kind and writes the groups in a fixed
 * order: cloud, then tables, then code, then the names of skipped mentions. It also gathers the
 * code locations of every table and excerpt it quotes. The folder tree is fetched at most once per
 * call and reused for every folder mention.
 */
package com.altatix.assistant.chat.context

import com.altatix.client.response.CodeLocation
import com.altatix.diagram.schema.DatabaseManager
import com.altatix.diagram.schema.ReadSchemaTool
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.CodeExcerpt
import com.altatix.workspace.tool.DescribeClassTool
import com.altatix.workspace.tool.FolderOutline

/**
 * What the user pointed at in the question with `@`.
 */
class MentionsContext(
    private val workspace: WorkspaceManager,
    private val schemas: DatabaseManager?,
) : ContextProvider {
    override val id: String = "mentions"

    /**
     * Returns null when there are no mentions. Otherwise it returns the end-trimmed text together
     * with the locations of everything quoted in it.
     */
    override suspend fun provide(asked: Asked): ContextSection? {
        val all = asked.context?.mentions.orEmpty()
        // Seven mentions give five shown here and two listed by name at the end.
        val shown = all.take(MAX_MENTIONS)
        if (shown.isEmpty()) return null

        // Mentions over the cap are not read, only listed by name.
        val skipped = all.drop(MAX_MENTIONS).map { it.label ?: it.file ?: it.symbolId ?: it.cloud?.name ?: it.tables.joinToString() }

        val tables = shown.filter { it.tables.isNotEmpty() }
        // The schema is loaded only when the context names a database, some shown mention carries
        // tables, and a schema manager exists. When it stays null, table mentions produce no text
        // at all, because the tables block below is gated on it.
        val schema = asked.context?.database?.let { db ->
            if (tables.isNotEmpty() && schemas != null) schemas.diagram(db.root.trim('/')) else null
        }
        // A mention that has tables or a cloud resource is never treated as code, so it cannot be
        // excerpted twice.
        val symbols = shown.filter { it.tables.isEmpty() && it.cloud == null }

        // Cloud Explorer resources, paired with the mention that named them.
        val clouds = shown.mapNotNull { m -> m.cloud?.let { m to it } }

        // Filled with one location per described table and per excerpt, and returned with the
        // text.
        val seen = mutableListOf<CodeLocation>()
        val out = buildString {
            if (clouds.isNotEmpty()) {
                appendLine("The user pointed at these with @ in the question, as the Cloud Explorer listed them (open a resource with cloud_browse, a service with cloud_inventory):")
                for (m in clouds) {
                    val c = m.second
                    val label = m.first.label ?: c.name ?: c.service
                    append("- @$label: ")
                    // A cloud mention with no id stands for its whole service rather than one
                    // resource.
                    if (c.id == null) {
                        append("the whole service `${c.service}`")
                    } else {
                        append("${c.kind ?: "resource"} `${c.name ?: c.id}`, service `${c.service}`, id `${c.id}`")
                        c.state?.let { append(", state $it") }
                    }
                    c.region?.let { append(", region $it") }
                    appendLine(", connection `${c.connection}`.")
                }
                // The blank separator is written only when a later block will follow.
                if (symbols.isNotEmpty() || schema != null) appendLine()
            }
            if (schema != null) {
                appendLine("The user pointed at these tables with @ in the question:")
                tables.forEach { m ->
                    appendLine()
                    appendLine("@${m.label ?: m.tables.joinToString()}${if (m.tables.size > 1) " (a group of ${m.tables.size} tables)" else ""}")
                    // At most twelve tables are described per mention; a group of fifteen names
                    // its last three without reading them.
                    m.tables.take(MAX_MENTIONED_TABLES).forEach { name ->
                        val table = ReadSchemaTool.find(schema, name)
                        if (table == null) {
                            appendLine("- $name: not in the schema.")
                        } else {
                            seen += CodeLocation(table.file, table.line, table.endLine, table.name)
                            appendLine(ReadSchemaTool.describe(schema, table))
                        }
                    }
                    if (m.tables.size > MAX_MENTIONED_TABLES) {
                        appendLine("…and ${m.tables.size - MAX_MENTIONED_TABLES} more: ${m.tables.drop(MAX_MENTIONED_TABLES).joinToString()} (read_schema reads any of them).")
                    }
                }
                if (symbols.isNotEmpty()) appendLine()
            }
            if (symbols.isNotEmpty()) appendLine("The user pointed at this code with @ in the question:")
            // Cached after the first folder lookup so the workspace tree is read once per call.
            var tree: List<String>? = null
            symbols.forEach { m ->
                val node = m.symbolId?.let { workspace.node(it) }
                // The order of precedence is a graph node, then class info for the same id, then
                // an indexed file. The file and the class are tried only when no node matched.
                val file = m.file.takeIf { node == null && it != null && workspace.isIndexed(it) }
                val type = m.symbolId?.takeIf { node == null }?.let { workspace.classInfo(it) }
                val excerpt = when {
                    node != null -> CodeExcerpt.function(workspace, node)
                    type != null -> DescribeClassTool.describe(type)
                    file != null -> CodeExcerpt.file(workspace, file)
                    else -> null
                }
                // A mention with nothing to excerpt may be a folder: show its outline instead.
                val folder = m.file.takeIf { excerpt == null && node == null }?.trim('/')?.ifEmpty { null }
                // An outline with zero files is discarded, so an empty or unknown folder falls
                // through to not found.
                val folderOutline = folder?.let {
                    (tree ?: workspace.tree().files.also { f -> tree = f }).let { files ->
                        FolderOutline.of(it, files)?.takeIf { o -> o.files > 0 }
                    }
                }
                when {
                    // A folder outline wins over the not-found line, since a folder has no excerpt
                    // of its own.
                    folder != null && folderOutline != null -> {
                        appendLine()
                        appendLine(FolderFocus.describe(folderOutline, "@${m.label ?: m.file} is the folder ${FolderFocus.name(folder)}"))
                    }
                    excerpt == null -> appendLine("- @${m.label ?: m.file ?: m.symbolId}: not found in the index.")
                    else -> {
                        seen += excerpt.shown
                        appendLine()
                        // The heading uses the label, then owner.label of the node, then the class
                        // name, then the file path. It is followed by the location or symbol_id
                        // the model can pass to other tools.
                        appendLine("@${m.label ?: node?.let { "${it.owner}.${it.label}" } ?: type?.symbol?.name ?: file}${
                            when {
                                node != null -> " · ${node.file}:${node.startLine}-${node.endLine} · symbol_id=${node.id}"
                                type != null -> " · symbol_id=${type.symbol.id}"
                                else -> " · $file"
                            }
                        }")
                        appendLine(excerpt.text)
                    }
                }
            }
            if (skipped.isNotEmpty()) {
                appendLine()
                // The skipped mentions are named here so the model can still read them with its
                // tools.
                appendLine("Also pointed at, not read here (only the first $MAX_MENTIONS are): ${skipped.joinToString { "@$it" }}. Read them with your tools.")
            }
        }.trimEnd()

        return ContextSection(out, seen)
    }

    /**
     * These caps bound how much text one question's mentions can add.
     */
    private companion object {
        const val MAX_MENTIONS = 5
        const val MAX_MENTIONED_TABLES = 12
    }
}
