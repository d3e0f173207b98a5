package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** "find_symbol": functions and types by name, with their files, lines and symbol_ids. */
class FindSymbolTool(private val workspace: WorkspaceManager) : ReadTool {
    override val name = "find_symbol"
    override val title = "Finding a symbol"
    override val description =
        "Find functions and types by name (exact first, else names that contain it). " +
            "Gives each one's file, lines and symbol_id."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("name", "The name, or `Owner.name`.")
        .required("name")
        .build()

    override suspend fun run(args: JsonNode): ToolResult {
        val asked = args.text("name") ?: return refusal("name is required.", "give the function's or type's name.")
        val name = asked.substringAfterLast('.').removeSuffix("()")
        val owner = asked.substringBeforeLast('.', "")
        val index = workspace.index
        val all = index.types.map { Triple(it.name, "${it.kind} ${it.name}", CodeLocation(it.file, it.startLine, it.endLine, it.name)) to it.id } +
            index.functions.filter { owner.isEmpty() || it.owner.equals(owner, ignoreCase = true) }
                .map { Triple(it.label, "${it.owner}.${it.label}", CodeLocation(it.file, it.startLine, it.endLine, "${it.owner}.${it.label}")) to it.id }
        val hits = all.filter { it.first.first.equals(name, ignoreCase = true) }
            .ifEmpty { all.filter { it.first.first.contains(name, ignoreCase = true) } }
        if (hits.isEmpty()) {
            return refusal("The index has no symbol named $asked.", "search_code for words of it, or outline_file the file you expect it in.")
        }
        val shown = hits.take(MAX)
        return found(
            "${hits.size} symbol${if (hits.size == 1) "" else "s"} for $asked:\n" +
                shown.joinToString("\n") { (t, id) -> "- ${t.second} · ${t.third.file}:${t.third.startLine}-${t.third.endLine} · symbol_id=$id" } +
                if (hits.size > MAX) "\n…and ${hits.size - MAX} more." else "",
            "${hits.size} for $asked",
            shown.map { it.first.third },
        )
    }

    private companion object {
        const val MAX = 30
    }
}
