/*
 * Turns a request into a chat card that starts a walkthrough of one indexed function, without
 * running anything. The call resolves the symbol reference through SymbolRefs and checks each
 * example input against the parameter names in the function's structure. It then trims the input
 * values and packs them. The result pairs a sentence for the model with a widget whose data
 * carries the function's location, a step count taken from its blocks, and the checked inputs.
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

import tools.jackson.databind.JsonNode

/**
 * Offers a card in the chat that starts a step-by-step walkthrough of one function.
 *
 * With `inputs` giving example values for the parameters, the walkthrough is a simulation of a run
 * for those values, not an execution.
 */
class ShowWalkthroughTool(private val workspace: WorkspaceManager) : AiTool {
    override val name = "show_walkthrough"
    override val title = "Offering a walkthrough"

    override val description =
        "Put a card in the chat that starts a step-by-step walkthrough of one function in the " +
            "editor. With `inputs`, the walkthrough simulates a run for those example values. " +
            "Use it when the user wants to understand how a function works or what happens for a " +
            "given input."

    override val parameters =
        JsonObjectSchema.builder()
            .addStringProperty("symbol_id", "The function: ${SymbolRefs.HOW}.")
            .addProperty(
                "inputs",
                JsonArraySchema.builder()
                    .description("Optional example values for the function's parameters.")
                    .items(
                        JsonObjectSchema.builder()
                            .addStringProperty("name")
                            .addStringProperty("value")
                            .required("name", "value")
                            .build(),
                    ).build(),
            ).addStringProperty("reason", "One sentence: what walking through it will show.")
            .required("symbol_id")
            .build()

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        // A reference that matches no function throws ToolFailure, so nothing below runs for an
        // unknown symbol. A missing symbol_id fails the same way.
        val node = SymbolRefs.function(workspace, string(args, "symbol_id") ?: throw ToolFailure("symbol_id is required."))
        val structure = workspace.structure(node.id)
        // Without a structure this set is empty, so any supplied input is rejected and the hint
        // reads "none".
        val known = structure?.parameters?.map { it.name }.orEmpty().toSet()
        // Entries lacking a name or a value are dropped silently rather than failing. A missing or
        // non-array inputs yields an empty list.
        val inputs = args["inputs"]?.takeIf { it.isArray }
            ?.mapNotNull { input ->
                val name = string(input, "name") ?: return@mapNotNull null
                val value = string(input, "value") ?: return@mapNotNull null
                // Only names are checked and values stay free text. For example, with parameters
                // {a, b}, an input named c throws with the hint "its parameters are: a, b."
                if (name !in known) {
                    throw ToolFailure(
                        "${node.label} has no parameter named $name.",
                        "its parameters are: ${known.joinToString().ifEmpty { "none" }}.",
                    )
                }
                // Each value is cut to its first 400 characters.
                mapOf("name" to name, "value" to value.take(400))
            }
            .orEmpty()
        val label = "${node.owner}.${node.label}"
        // For example, two inputs give "...(Foo.kt:12) with 2 example inputs.", while no inputs
        // end the sentence right after the location.
        val summary =
            "The user now sees a card that starts a walkthrough of $label " +
                "(${node.file}:${node.startLine})" +
                if (inputs.isEmpty()) {
                    "."
                } else {
                    " with ${inputs.size} example input" + (if (inputs.size == 1) "" else "s") + "."
                }
        // The steps count falls back to 0 when no structure was found. The reason is cut to 300
        // characters and is null when absent. The next text tells the model that nothing has run
        // yet.
        return ToolResult(
            text = summary,
            summary = label,
            widget =
            WidgetResponse(
                id = Widgets.id(context),
                component = "walkthrough",
                title = "Walk through ${node.label}",
                data =
                mapOf(
                    "symbolId" to node.id,
                    "label" to label,
                    "file" to node.file,
                    "startLine" to node.startLine,
                    "endLine" to node.endLine,
                    "steps" to (structure?.blocks?.size ?: 0),
                    "inputs" to inputs,
                    "reason" to string(args, "reason")?.take(300),
                    ),
            ),
            next =
            "nothing has run: the walkthrough starts when the user presses the card. " +
                "A walkthrough with inputs is a simulation, not an execution; say so if " +
                "you mention it.",
        )
    }
}
