/*
 * Turns a tool call from the model into a chat card that asks the user to record one use case in
 * Chrome. call reads the title and checklist from the JSON arguments and trims and caps them. It
 * builds the start address from the given origin, or else from demos.studioApp(), plus a path. It
 * returns a ToolResult that carries a demo_record widget, a note for the model and a next
 * instruction telling the model to stop.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.string
import com.altatix.client.response.WidgetResponse

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema

import tools.jackson.databind.JsonNode

/**
 * Ends the turn with a card in the chat asking the user to record one use case in their own
 * Chrome: the address to open and a checklist of steps.
 */
class ShowRecordInChromeTool(private val demos: DemoScripts) : AiTool {

    override val name = "show_record_in_chrome"

    override val title = "Asking you to record it in Chrome"

    override val description =
        "Put a card in the chat asking the user to record one use case in their own Chrome with " +
            "the wtfcode recorder: the app's address to open, and a checklist of what to do, in " +
            "the words on screen. Then stop; the recording comes to the card."

    /**
     * Only title and checklist are required. The 5 to 8 step count is only asked for in the
     * description; call accepts 1 to 10 steps.
     */
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("title", "The use case, in a few words.")
        .addStringProperty(
            "origin",
            "Leave out: the app the studio shows. Else the app's local address.",
        )
        .addStringProperty("path", "Where to start, such as /transactions.")
        .addProperty(
            "checklist",
            JsonArraySchema.builder()
                .description("5 to 8 short steps, in order, in the labels on screen.")
                .items(JsonStringSchema.builder().build())
                .build(),
        )
        .required("title", "checklist")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // A missing title fails the call, and a long one is cut to 80 characters.
        val title = string(args, "title")?.take(80) ?: throw ToolFailure("title is required.")
        // A checklist that is not an array counts as empty. Each entry is trimmed, cut to 140
        // characters and dropped if blank, and then only the first 10 are kept. For example, 12
        // entries with 2 blank ones leave 10.
        val checklist = (args["checklist"]
            ?.takeIf { it.isArray }
            ?.mapNotNull { it.asString()?.trim()?.take(140)?.takeIf(String::isNotBlank) }
            ?: emptyList())
            .take(10)
        if (checklist.isEmpty()) throw ToolFailure("Give a checklist of what to do, 5 to 8 short steps.")
        // Stays null when neither argument nor studio app gives an origin.
        val origin = string(args, "origin") ?: demos.studioApp()
        // A path that does not start with "/" falls back to the root.
        val path = string(args, "path")?.takeIf { it.startsWith("/") } ?: "/"
        val address = origin?.trimEnd('/')?.plus(path)
        // The starting-at clause is omitted when there is no address.
        val note = "The user sees a card asking them to record \"$title\" in Chrome" +
            (address?.let { ", starting at $it" } ?: "") + ", with ${checklist.size} steps."
        // "asked" stamps the card with the request time in epoch milliseconds.
        return ToolResult(
            text = note,
            summary = title,
            next = "stop here: say in one line to record it in Chrome. The recording comes to the card.",
            widget = WidgetResponse(
                id = Widgets.id(context),
                component = "demo_record",
                title = title,
                data = mapOf("title" to title, "address" to address, "checklist" to checklist, "asked" to System.currentTimeMillis()),
            ),
        )
    }
}
