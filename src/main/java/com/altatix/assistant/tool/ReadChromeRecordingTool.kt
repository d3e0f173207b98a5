/*
 * Fetches a recorded browser flow from DemoScripts and hands it to the model as plain text: a
 * header line, any notes, any problems, then the demo script serialized as JSON. When no recording
 * is found, the call returns an ordinary result that tells the model to have the user record one,
 * not a failure. On success, the next hint points the model at demo_capture and asks it to pass
 * the script on unchanged.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.client.Json
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Reads a Chrome recording, by id or the newest, as the demo script the wtfcode extension
 * turned it into, so it can be passed on to demo_capture.
 */
class ReadChromeRecordingTool(private val demos: DemoScripts) : AiTool {
    override val name = "read_chrome_recording"
    override val title = "Reading a Chrome recording"
    override val description =
        "Read a flow the user recorded in their own Chrome with the wtfcode extension, " +
            "as the demo script it became: the start page, one scene per page with every " +
            "step by role and name as they clicked and typed it, what was left out and " +
            "what to fix before it records. Give `id`, or none for the newest. Then " +
            "capture it with demo_capture."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("id", "The recording's id; leave out for the newest.")
            .build()

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        // The id, if given, goes to chromeRecording. A null result ends the call here with a
        // normal ToolResult, not a ToolFailure, so the model gets guidance on what to tell the
        // user instead of an error.
        val flow = demos.chromeRecording(string(args, "id")) ?: return ToolResult(
            text = "There is no Chrome recording for this folder.",
            summary = "none",
            next = "tell the user to record the flow with the wtfcode Chrome extension, then ask again.",
        )
        val text =
            buildString {
                // For example, id 7, title Login and 5 steps give the header `Recording 7:
                // "Login", 5 steps on ` followed by the origin.
                appendLine("Recording ${flow.id}: \"${flow.title}\", ${flow.steps} steps on ${flow.origin}.")
                flow.notes.forEach { appendLine("Note: $it") }
                // The problems line is written only when there is at least one problem, with the
                // problems joined by "; " on a single line.
                if (flow.problems.isNotEmpty()) {
                    appendLine("To fix before it records: ${flow.problems.joinToString("; ")}")
                }
                appendLine("Script:")
                // The script is written last with append rather than appendLine, so the text ends
                // with the JSON itself, ready to be copied into demo_capture.
                append(Json.mapper.writeValueAsString(flow.script))
            }
        return ToolResult(
            text = text,
            summary = "${flow.steps} steps",
            next =
                "call demo_capture with this script as it is: its origin, the path its " +
                    "setup opens as `start`, and its scenes with every step and target " +
                    "name unchanged. Add a title, a summary and a caption per scene (what " +
                    "the viewer sees happen, from its page title and what was clicked). " +
                    "If a scene stops, fix it from the " +
                    "page the tool returns, as for any capture.",
        )
    }
}
