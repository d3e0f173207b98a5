/*
 * Turns an ordered list of function references from the model into a call-path card in the chat.
 * Each reference is resolved through SymbolRefs.function against the workspace. Each adjacent pair
 * must then have an outgoing "call" edge in the workspace graph. Only when every pair has one does
 * the method return a ToolResult, carrying arrow-joined text, a summary and a "call_path" widget.
 * The widget holds the node metadata and the line, confidence and label of each edge found. The
 * first pair without an edge throws ToolFailure, so a partial path is never returned.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.string
import com.altatix.client.response.WidgetResponse
import com.altatix.workspace.WorkspaceManager

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema

import tools.jackson.databind.JsonNode

/**
 * Draw a chain of calls, function to function, each step an openable card into
 * its call site.
 *
 * A walk is only drawn where every two consecutive functions really have a
 * call-graph edge between them; a path we cannot prove is a sentence, not a
 * card.
 */
internal class ShowCallPathTool(private val workspace: WorkspaceManager) : AiTool {

  override val name = "show_call_path"
  override val title = "Showing a call path"
  override val description =
    "Put a card in the chat that draws a chain of calls, function to function, each step " +
      "opening its call site. Give the functions in call order. Every consecutive pair must " +
      "be a link in the static call graph: the calls the app listed with the question are."
  /**
   * The array description interpolates MAX_NODES, so the bound the model reads matches the check
   * in call.
   */
  override val parameters = JsonObjectSchema.builder()
    .addProperty(
      "symbol_ids",
      JsonArraySchema.builder()
        .description(
          "Two to $MAX_NODES functions, caller first. Each: ${SymbolRefs.HOW}.",
        )
        .items(JsonStringSchema.builder().build())
        .build(),
    )
    .addStringProperty("title", "A few words naming the path.")
    .required("symbol_ids", "title")
    .build()

  override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
    // A missing or non-array field yields an empty list. Entries are trimmed and blank ones
    // dropped, so ["a", " ", "b"] becomes ["a", "b"].
    val ids =
      args["symbol_ids"]
        ?.takeIf(JsonNode::isArray)
        ?.mapNotNull { it.asString()?.trim()?.takeIf(String::isNotBlank) }
        .orEmpty()
    // The count is taken after blanks are dropped, so one usable id, or nine, fails here before
    // any lookup.
    if (ids.size !in 2..MAX_NODES) throw ToolFailure("symbol_ids needs 2 to $MAX_NODES functions, in call order.")
    // All ids are resolved before any edge is checked, and the node list keeps the caller-first
    // order given.
    val nodes = ids.map { SymbolRefs.function(workspace, it) }

    // Every consecutive pair must be a call edge in the call graph.
    val edges =
      nodes.zipWithNext().map { (from, to) ->
        val edge =
          workspace.edges(from.id, outgoing = true)
            .firstOrNull { it.type == "call" && it.to == to.id }
            ?: throw ToolFailure(
              "The call graph has no link from ${from.owner}.${from.label} to ${to.owner}.${to.label}.",
              "a path may only show links static analysis found. Describe the unproven step in words instead.",
            )
        // When several call edges join the same pair, only the first returned by edges is kept.
        // Its from and to ids let the widget attach it to the matching nodes.
        mapOf<String, Any>(
          "from" to from.id,
          "to" to to.id,
          "line" to edge.line,
          "confidence" to edge.confidence,
          "label" to edge.label,
        )
      }

    // Falls back to "Call path" when no title is given and cuts any title to 80 characters.
    val pathTitle = (string(args, "title") ?: "Call path").take(80)
    // The text names each step as owner.label, while the shorter summary uses labels alone.
    return ToolResult(
      text =
        "The user now sees the call path \"$pathTitle\": " +
          nodes.joinToString(" \u2192 ") { "${it.owner}.${it.label}" } + ".",
      summary = nodes.joinToString(" \u2192 ") { it.label },
      widget =
        WidgetResponse(
          id = Widgets.id(context),
          component = "call_path",
          title = pathTitle,
          data =
            mapOf<String, Any>(
              "nodes" to nodes.map { flow ->
                mapOf<String, Any>(
                  "id" to flow.id,
                  "label" to flow.label,
                  "owner" to flow.owner,
                  "file" to flow.file,
                  "startLine" to flow.startLine,
                  "language" to flow.language,
                )
              },
              "edges" to edges,
            ),
        ),
      next = "the path is on screen. It shows possible calls, not an observed run; do not call it a trace.",
    )
  }

  companion object {
    // Upper bound on the number of functions in one path.
    const val MAX_NODES = 8
  }
}
