/*
 * Finds types and functions by name in the workspace index. It splits an optional owner off the
 * asked name and builds one list of (id, location) pairs: every type, plus the functions whose
 * owner matches when an owner is given. It then matches the last word of each label against the
 * name, exactly first and by substring only when nothing matches exactly. At most 30 matches are
 * listed and returned as locations, though the count covers all of them.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** "find_symbol": functions and types by name, with their lines and symbol_ids. */
class FindSymbolTool(private val workspace: WorkspaceManager) : ReadTool {
    override val name = "find_symbol"
    override val title = "Finding a symbol"
    override val description = "Find functions and types by name (exact, else containing it): file, lines and symbol_id."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().addStringProperty("name", "The name, or `Owner.name`.").required("name").build()

    override suspend fun run(args: JsonNode): ToolResult {
        val asked = args.text("name") ?: return refusal("name is required.", "give the function's or type's name.")
        // For "Parser.parse()" the name becomes "parse" and the owner "Parser". A bare "parse"
        // gives an empty owner, which keeps every function.
        val name = asked.removeSuffix("()").substringAfterLast('.')
        val owner = asked.substringBeforeLast('.', "")
        val index = workspace.index
        // Only functions are filtered by owner; every type stays a candidate whatever owner was
        // asked.
        val all = index.types.map { it.id to CodeLocation(it.file, it.startLine, it.endLine, "${it.kind} ${it.name}") } +
            index.functions.filter { owner.isEmpty() || it.owner.equals(owner, true) }.map { it.id to CodeLocation(it.file, it.startLine, it.endLine, "${it.owner}.${it.label}") }
        // Takes the last word of the label after '.' or ' ', so "class Parser" gives "Parser" and
        // "Parser.parse" gives "parse". The !! holds because every location built above carries a
        // label.
        fun named(at: CodeLocation) = at.label!!.substringAfterLast('.').substringAfterLast(' ')
        // Both passes ignore case, and the substring pass runs only when the exact pass finds
        // nothing, so an exact "parse" hides "parseAll".
        val hits = all.filter { named(it.second).equals(name, true) }.ifEmpty { all.filter { named(it.second).contains(name, true) } }
        if (hits.isEmpty()) return refusal("The index has no symbol named $asked.", "search_code for words of it.")
        return found(
            "${hits.size} symbols for $asked:\n" + hits.take(30).joinToString("\n") { (id, at) -> "- ${at.label} · ${at.file}:${at.startLine}-${at.endLine} · symbol_id=$id" },
            "${hits.size} for $asked",
            hits.take(30).map { it.second },
        )
    }
}
