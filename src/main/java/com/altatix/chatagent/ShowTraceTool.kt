/*
 * Renders the frames of an observed run as a trace card. call cleans the frames and refuses
 * through ToolFailure when their count falls outside 1 to MAX or the source is missing. It then
 * splits each frame into function, file and line, and returns text naming the functions in order,
 * with a hint not to list them again.
 */
package com.altatix.chatagent

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/** Draws an observed run (the frames of a stack trace, log or profile the user gave): what happened, not what could. */
class ShowTraceTool : AiTool {
    override val name = "show_trace"
    override val title = "Showing a trace"
    override val description =
        "Put a card in the chat that draws an observed run, outermost call first, from a stack trace, log or " +
            "profile the user gave. For possible calls use show_call_path."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addProperty(
            "frames",
            JsonArraySchema.builder().description("1 to $MAX frames, outermost first, each `Owner.function path/File.kt:42` (path and line when known).")
                .items(JsonStringSchema.builder().build()).build(),
        )
        .addStringProperty("source", "Where the run was observed, e.g. `the stack trace in the question`.")
        .addStringProperty("title", "A few words naming the run.")
        .required("frames", "source", "title")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // Blank entries are dropped before the 300-character cut, so the count checked next covers
        // only frames that have text.
        val frames = args["frames"]?.takeIf(JsonNode::isArray)?.mapNotNull { it.asString()?.trim()?.takeIf(String::isNotEmpty)?.take(300) }.orEmpty()
        if (frames.size !in 1..MAX) throw ToolFailure("frames needs 1 to $MAX frames.", "give the trace's frames, outermost first.")
        val source = string(args, "source") ?: throw ToolFailure("source is required.", "say where the run was observed.")
        // A missing title becomes Trace instead of a refusal, and any title is cut to 80
        // characters.
        val traceTitle = (string(args, "title") ?: "Trace").take(80)
        val data = frames.map { frame ->
            val at = Regex("""(\S+):(\d+)\s*$""").find(frame)
            // function is the text before the first space, or the whole frame when it has no
            // space; the result text joins these with arrows.
            mapOf("function" to frame.substringBefore(' '), "file" to at?.groupValues?.get(1), "line" to at?.groupValues?.get(2)?.toInt(), "text" to frame)
        }
        return ToolResult(
            text = "The user now sees the trace \"$traceTitle\" ($source): ${data.joinToString(" \u2192 ") { it["function"] as String }}.",
            summary = "${frames.size} frames",
            widget = WidgetResponse(Widgets.id(context), "trace", traceTitle, mapOf("source" to source.take(200), "frames" to data)),
            next = "the trace is on screen. Say what it shows went wrong, or where; do not list its frames again.",
        )
    }

    private companion object {
        /**
         * The most frames one card takes; the schema text and the refusal both quote it.
         */
        const val MAX = 40
    }
}
