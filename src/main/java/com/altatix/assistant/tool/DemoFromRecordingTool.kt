/*
 * Turns a recording id from the tool's JSON arguments into a demo through
 * DemoScripts.fromRecording. It then answers with a line of text, a demo_live card widget and a
 * hint naming the next tools to call. Any failure other than cancellation reaches the caller as a
 * ToolFailure.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.string
import com.altatix.client.response.WidgetResponse

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import java.util.concurrent.CancellationException

import tools.jackson.databind.JsonNode

/** Makes a demo out of a flow the user recorded in Chrome, from the pictures taken while recording. */
class DemoFromRecordingTool(private val demos: DemoScripts) : AiTool {
    override val name = "demo_from_recording"
    /**
     * 300_000 ms gives this call up to five minutes.
     */
    override val timeoutMillis: Long = 300_000L
    override val title = "Making the demo from your recording"
    override val isSource = false
    override val description =
        "Make a flow the user recorded in Chrome (by its id) into a demo, from the pictures taken " +
            "while they recorded it: one scene per page, nothing run again. Answers with the demo's " +
            "id; then word it with demo_scenes and demo_write."

    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("recording", "The recording's id, as the user's message gave it.")
        .required("recording")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // When string gives null for recording, the call fails here before DemoScripts is used at
        // all.
        val recording = string(args, "recording") ?: throw ToolFailure("recording is required.")
        val job = try {
            demos.fromRecording(recording)
        } catch (fail: CancellationException) {
            // Cancellation is caught ahead of the Exception branch and rethrown as is, so it is
            // never turned into a ToolFailure.
            throw fail
        } catch (fail: Exception) {
            // Any other failure keeps its message, or this fallback when it has none.
            throw ToolFailure(
                fail.message ?: "The recording could not be made into a demo.",
            )
        }
        // origin is null in the card's data when the job carries no recording.
        val widget = WidgetResponse(
            id = Widgets.id(context),
            component = "demo_live",
            title = job.title,
            data = mapOf(
                "jobId" to job.id,
                "origin" to job.recording?.origin,
                "title" to job.title,
            ),
        )
        // The scene count falls back to 0 when the job has no script or no scenes, so such a job
        // reads "0 scenes".
        return ToolResult(
            text =
                "Made demo ${job.id} from the recording: \"${job.title}\", " +
                    "${job.script?.scenes?.size ?: 0} scenes. The user sees it on a card.",
            summary = "demo ${job.id}",
            widget = widget,
            next =
                "word it now: demo_scenes with demo ${job.id}, then one demo_write.",
        )
    }
}
