/*
 * Puts a sequence diagram widget into the chat for a flow that starts at one function. call
 * resolves entry_symbol_id through SymbolRefs against the workspace and then takes one of two
 * paths. With no messages, it sends only the entry symbol and the app follows the call graph
 * itself. With messages, it passes the arguments to SequenceSpec.check, which yields a diagram or
 * null, and it reports how many steps were dropped. The parameter schema borrows its lanes, frames
 * and messages properties from SequenceSpec.schema(), so those three have the same shape as in
 * SequenceSpec's own schema.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.string
import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.WidgetResponse
import com.altatix.diagram.sequence.SequenceSpec
import com.altatix.workspace.WorkspaceManager

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

class ShowSequenceDiagramTool(private val workspace: WorkspaceManager) : AiTool {

    override val name = "show_sequence_diagram"

    override val title = "Drawing a sequence diagram"

    override val description =
        "Put a sequence diagram in the chat: what happens from an entry point (a route, a " +
            "consumer, a job, main), across classes and out to databases, queues and other " +
            "services, in order. Give only entry_symbol_id and the app follows the call graph " +
            "itself (complete but noisy). Or, after you have read the code, draw it: lanes for " +
            "the classes and systems that matter, messages for the calls in the order they " +
            "happen with alt/loop frames, each citing the file and line of its call. Leave out " +
            "logging, mapping and helpers; one arrow per meaningful step."

    /**
     * Built once, when the tool is constructed. Only entry_symbol_id and title are required.
     * Whether messages are supplied decides which path call takes.
     */
    override val parameters = run {
        val drawn = SequenceSpec.schema()
        JsonObjectSchema.builder()
            .addStringProperty(
                "entry_symbol_id",
                "The function the flow starts from: ${SymbolRefs.HOW}.",
            )
            .addStringProperty("title", "What the flow is, in a few words.")
            .addStringProperty(
                "summary",
                "When drawing: two or three sentences on what happens, start to end.",
            )
            .addProperty("lanes", drawn.properties()["lanes"])
            .addProperty("frames", drawn.properties()["frames"])
            .addProperty("messages", drawn.properties()["messages"])
            .required("entry_symbol_id", "title")
            .build()
    }

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // A missing id fails before any lookup. The resolved entry supplies the id, owner and
        // label used in the rest of the call.
        val entry = SymbolRefs.function(
            workspace,
            string(args, "entry_symbol_id") ?: throw ToolFailure("entry_symbol_id is required."),
        )
        // With no title given, it defaults to the owner and label, such as "OrderService.place",
        // and is then cut to 80 characters.
        val title = (string(args, "title") ?: "${entry.owner}.${entry.label}").take(80)

        // Messages count as drawn only when they form a non-empty array. An empty array or any
        // other value falls through to the auto-followed path.
        val drawn = args["messages"]?.takeIf { it.isArray && it.size() > 0 }
        // This widget carries only symbolId and label with no diagram, so the client draws the
        // flow from the call graph.
        if (drawn == null) {
            return ToolResult(
                text = "The user now sees the flow from ${entry.owner}.${entry.label}, " +
                    "followed through the call graph by the app.",
                summary = title,
                widget = WidgetResponse(
                    id = Widgets.id(context),
                    component = "sequence_diagram",
                    title = title,
                    data = mapOf(
                        "symbolId" to entry.id,
                        "label" to "${entry.owner}.${entry.label}",
                    ),
                ),
                next = "the diagram shows possible calls found by static analysis. Say in a " +
                    "sentence or two what the flow does.",
            )
        }

        // check receives the whole argument node, not just the messages, together with the index
        // and entry id. A null result means nothing could be kept, and the failure carries a hint
        // on how to cite files and lines.
        val diagram = SequenceSpec.check(workspace.index, args, entry.id)
            ?: throw ToolFailure(
                "None of the messages matched the code.",
                "cite each call's file by its path from the project root, and the line number " +
                    "of the call inside an indexed function.",
            )

        // The text tells the model the lane and step counts and appends the dropped-step note from
        // ungrounded.
        return ToolResult(
            text = "The user now sees \"$title\": ${diagram.lanes.size} lanes, " +
                "${diagram.messages.size} steps.${ungrounded(diagram)}",
            summary = title,
            widget = WidgetResponse(
                id = Widgets.id(context),
                component = "sequence_diagram",
                title = title,
                data = mapOf(
                    "symbolId" to entry.id,
                    "label" to "${entry.owner}.${entry.label}",
                    "diagram" to diagram,
                ),
            ),
            next = "the diagram is on screen. Do not list its steps again; point out the one or two " +
                "things worth noticing.",
        )
    }

    /**
     * Returns a sentence with a leading space so it follows "steps." directly. For example,
     * dropped = 2 gives " 2 step(s) did not match…", and zero gives an empty string.
     */
    private fun ungrounded(diagram: SequenceDiagram): String =
        if (diagram.dropped > 0) {
            " ${diagram.dropped} step(s) did not match a line in an indexed function and were left out."
        } else {
            ""
        }
}
