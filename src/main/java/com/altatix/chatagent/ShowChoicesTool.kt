/*
 * Turns the model's question and options into a choices card that ends the turn. call cleans the
 * arguments and refuses through ToolFailure when no question is given or fewer than 2 or more than
 * 6 usable options remain. It returns text telling the model what the user now sees, and a next
 * hint telling it to stop and wait for the pick.
 */
package com.altatix.chatagent

import com.altatix.client.response.WidgetResponse

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema

import tools.jackson.databind.JsonNode

/** Ends the turn with a card asking the user one question, answered by picking one of a few options. */
class ShowChoicesTool : AiTool {

    override val name = "show_choices"

    override val title = "Asking you to choose"

    /**
     * False so the result gets no source marker; through AgentTool.together this also keeps the
     * call from running alongside the step's other calls.
     */
    override val isSource = false

    override val description =
        "Put a card in the chat asking the user one question with 2 to 6 short options to pick from, " +
            "when you cannot go on without their choice. Then stop; their pick comes as the next message."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("question", "The question, in one sentence.")
        .addProperty(
            "options",
            JsonArraySchema.builder()
                .description("2 to 6 options, each a few words.")
                .items(JsonStringSchema.builder().build())
                .build(),
        )
        .required("question", "options")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // An over-long question is cut to 200 characters rather than refused; only an absent or
        // JSON null question refuses the call.
        val question = string(args, "question")?.take(200) ?: throw ToolFailure("question is required.")
        // Options are trimmed, cut to 80 characters, stripped of blanks and then deduplicated, so
        // the size check sees the cleaned list: ["A", " A ", ""] becomes ["A"] and is refused as 1
        // option.
        val options = args["options"]?.takeIf { it.isArray }
            ?.mapNotNull { it.asString()?.trim()?.take(80)?.takeIf(String::isNotBlank) }
            .orEmpty()
            .distinct()
        if (options.size !in 2..6) {
            // The second argument becomes the refusal's hint, which RegistryTool appends after the
            // Next marker so the model knows how to retry.
            throw ToolFailure("Give 2 to 6 options, not ${options.size}.", "call show_choices again with 2 to 6 options.")
        }
        // The text repeats the options joined by "; " so the model knows exactly what the card
        // shows without reading the widget.
        return ToolResult(
            text = "The user sees the question \"$question\" with ${options.size} options: ${options.joinToString("; ")}.",
            summary = question,
            widget = WidgetResponse(
                id = Widgets.id(context),
                component = "choices",
                title = question,
                data = mapOf("question" to question, "options" to options),
            ),
            next = "stop here: the user picks one; their pick comes as the next message.",
        )
    }
}
