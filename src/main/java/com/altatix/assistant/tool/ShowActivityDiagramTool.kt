/*
 * Resolves a symbol_id to a function node through SymbolRefs.function and answers with a chat
 * widget of component "activity_diagram". The widget data holds only the function's id, its
 * qualified label, its file, its start line and an optional reason. Drawing the diagram is left to
 * whatever renders that component. The text part tells the model what the user now sees, with the
 * file and line range, and the next hint tells it to summarize the diagram briefly.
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
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Put an activity diagram of a function in the chat.
 *
 * The widget carries only the function's identity and the reason; the card draws the diagram.
 */
class ShowActivityDiagramTool(private val workspace: WorkspaceManager) : AiTool {
    override val name = "show_activity_diagram"
    override val title = "Drawing an activity diagram"
    override val description =
        "Put an activity diagram of one function in the chat: its decisions, loops, calls, " +
            "returns and throws as a flow, drawn from the code. The user can run it with " +
            "inputs to see the path taken, and open a call's own diagram. Use it for " +
            "\"how does this flow\", \"draw this\" or when a function has several " +
            "branches worth seeing at once."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty(
                "symbol_id",
                "The function: ${SymbolRefs.HOW}.",
            )
            .addStringProperty("reason", "One sentence: what the diagram shows.")
            .required("symbol_id")
            .build()

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        val symbol =
            string(args, "symbol_id")
                ?: throw ToolFailure("symbol_id is required.")
        val node = SymbolRefs.function(workspace, symbol)
        // The label joins the owner and the function name with a dot. For example, owner Cart and
        // label total give "Cart.total", which is used for the summary, the text and the widget
        // label.
        val name = "${node.owner}.${node.label}"
        return ToolResult(
            text =
                "The user now sees an activity diagram of $name " +
                    "(${node.file}:${node.startLine}-${node.endLine}), drawn from its syntax tree.",
            summary = name,
            widget =
                WidgetResponse(
                    id = Widgets.id(context),
                    component = "activity_diagram",
                    title = "Activity · ${node.label}",
                    data =
                        mapOf(
                            "symbolId" to node.id,
                            "label" to name,
                            "file" to node.file,
                            "startLine" to node.startLine,
                            "reason" to string(args, "reason")?.take(300),
                        ),
                ),
            next =
                "the diagram shows every path that can happen; it is not a run. Describe " +
                    "what it shows in a sentence or two, not step by step.",
        )
    }
}
