/*
 * Answers a request to find the callers of one function. It resolves the given reference through
 * SymbolRef with functions only, then asks the workspace for that node's call sites in the static
 * call graph. Each listed site becomes a text line giving file, line, caller, the caller's
 * symbol_id and the code, plus a one-line CodeLocation. A missing argument or an unresolved
 * reference gives a refusal that points to find_symbol. A function with no linked calls gives a
 * success that points to search_code instead.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** "find_references": where a function is called, from the static call graph. */
class FindReferencesTool(private val workspace: WorkspaceManager) : ReadTool {
    override val name = "find_references"
    override val title = "Finding callers"
    override val description = "List where a function is called (file, line, caller, code), from the static call graph."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("symbol_id", "The function: its symbol_id, else `path/File.kt:42` (a line inside it) or `Owner.name`.")
        .required("symbol_id").build()

    override suspend fun run(args: JsonNode): ToolResult {
        val ref = args.text("symbol_id") ?: return refusal("symbol_id is required.", "name the function by its symbol_id or `Owner.name`.")
        val node = SymbolRef.id(workspace, ref, methodsOnly = true)?.let(workspace::node)
            ?: return refusal("The index has no function for \"$ref\".", "find_symbol its name to get its symbol_id.")
        val refs = workspace.references(node.id)!!
        val name = "${node.owner}.${node.label}"
        // The count adds the sites left out of the list (moreSites) to the listed ones. For
        // example, 20 listed sites and moreSites 5 report "25 calls", and the text ends with "…and
        // 5 more."
        val count = refs.sites.size + refs.moreSites
        // A function with no linked callers still gives a success, not a refusal, because callers
        // reached by dynamic dispatch are not in the graph.
        if (count == 0) return found("The call graph links no call of $name.", "No callers of $name", next = "search_code for ${node.label}: dynamic calls are not linked.")
        return found(
            "$count calls of $name:\n" + refs.sites.joinToString("\n") { "- ${it.file}:${it.line} in ${it.caller} (symbol_id=${it.callerId}) | ${it.code}" } +
                if (refs.moreSites > 0) "\n…and ${refs.moreSites} more." else "",
            "$count callers of $name",
            refs.sites.map { CodeLocation(it.file, it.line, it.line, it.caller) },
        )
    }
}
