package com.altatix.chatagent

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Draws an observed run trace in the chat: the frames of a stack trace, log or profile the user
 * gave, in the order they ran, each opening its line when it names one.
 *
 * Unlike a call path it is what happened, not what could happen; it must come from a run.
 */
class ShowTraceTool : AiTool {
    override val name = "show_trace"
    override val title = "Showing a trace"
    override val description =
        "Put a card in the chat that draws an observed run: the frames of a stack trace, log or " +
            "profile the user gave, outermost call first, each with its file and line when known. " +
            "Only for what a run showed; for possible calls use show_call_path."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addProperty(
            "frames",
            JsonArraySchema.builder()
                .description("1 to $MAX_FRAMES frames, outermost first.")
                .items(
                    JsonObjectSchema.builder()
                        .addStringProperty("function", "The function as the trace names it, e.g. `UserService.login`.")
                        .addStringProperty("file", "Its file's path from the project root, when known.")
                        .addIntegerProperty("line", "The line the trace gives, when known.")
                        .addStringProperty("note", "Optional: what happened there, e.g. the exception.")
                        .required("function")
                        .build(),
                ).build(),
        )
        .addStringProperty("source", "Where the trace was observed, e.g. `stack trace in the question`.")
        .addStringProperty("title", "A few words naming the run.")
        .required("frames", "source", "title")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val frames = args["frames"]?.takeIf(JsonNode::isArray)?.mapNotNull { frame ->
            val function = string(frame, "function") ?: return@mapNotNull null
            mapOf(
                "function" to function.take(200),
                "file" to string(frame, "file")?.trimStart('/'),
                "line" to frame["line"]?.takeIf { it.canConvertToInt() }?.asInt(),
                "note" to string(frame, "note")?.take(300),
            )
        }.orEmpty()
        if (frames.size !in 1..MAX_FRAMES) {
            throw ToolFailure("frames needs 1 to $MAX_FRAMES frames, each with a function.", "give the trace's frames, outermost first.")
        }
        val source = string(args, "source") ?: throw ToolFailure("source is required.", "say where the trace was observed.")
        val traceTitle = (string(args, "title") ?: "Trace").take(80)
        val path = frames.joinToString(" \u2192 ") { it["function"] as String }
        return ToolResult(
            text = "The user now sees the trace \"$traceTitle\" ($source): $path.",
            summary = "${frames.size} frames",
            widget = WidgetResponse(
                id = Widgets.id(context),
                component = "trace",
                title = traceTitle,
                data = mapOf("source" to source.take(200), "frames" to frames),
            ),
            next = "the trace is on screen. Say what it shows went wrong, or where; do not list its frames again.",
        )
    }

    private companion object {
        const val MAX_FRAMES = 40
    }
}
