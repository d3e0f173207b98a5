/*
 * Runs a web demo capture for the chat agent and reports the result back to the model. The tool
 * description is rebuilt from the web actions the demo scripts offer. A call parses the arguments
 * into a capture request, resolves the app it targets and hands it to the demo scripts, which
 * drive the browser. The outcome then becomes either a short success report or a report that
 * locates the failing scene and step, lists near names and appends the page tree. Parsing must
 * succeed before anything is captured, and only a call without a demo id gets a card.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.client.Json
import com.altatix.client.request.DemoCaptureRequest
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.util.concurrent.CancellationException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * Captures a web demo: the studio's browser goes through the scenes in
 * order, each from where the last left the page, and the demo is exported
 * and shown on a card. If a scene cannot be done, the capture stops and
 * returns the page; the scenes before it are kept, so calling again with
 * `demo` continues from that scene.
 */
class DemoCaptureTool(private val demos: DemoScripts) : AiTool {

    override val name = "demo_capture"
    override val title = "Capturing the demo"
    override val isSource = false
    /**
     * 300_000 ms is five minutes for the whole capture, across all scenes.
     */
    override val timeoutMillis = 300_000L

    override val description: String
        get() {
            // Only the "web" group is listed. If that group is missing, orEmpty gives an empty map
            // and the description ends with an empty list. Entries read like `name (explanation)`
            // and are joined by "; ".
            val actions = demos.actions()["web"].orEmpty()
                .entries.joinToString("; ") { "${it.key} (${it.value})" }
            return "Capture a web demo in the demo studio's browser, which the user watches: every scene " +
                "in order, each from where the one before left the page, then the demo is exported as an " +
                "animated page shown on a card. Send every scene in one call. Name targets exactly as " +
                "demo_look's tree does. If a scene cannot be done, the capture stops there and returns the " +
                "page's tree; the scenes before it are kept. Call again with `demo` and only the scenes " +
                "from the one that stopped. Web actions: $actions"
        }

    /**
     * Only scenes is required. Origin, start, demo and setup may all be left out, and origin gets
     * its default in call.
     */
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("title", "The feature, in a few words.")
        .addStringProperty("summary", "One or two sentences: what the demo shows and why it matters.")
        .addStringProperty(
            "origin",
            "Leave out: the app the studio shows. Only for another app the user named.",
        )
        .addStringProperty(
            "start",
            "The path the first scene starts on, such as /orders. Only for a new demo; a continued one " +
                "goes on from where the page is.",
        )
        .addStringProperty(
            "demo",
            "To continue a demo whose capture stopped: its id, as the last demo_capture gave it. Leave " +
                "out for a new demo.",
        )
        .addProperty(
            "setup",
            JsonArraySchema.builder()
                .description(
                    "Only for a new demo: steps done before the first scene and never pictured, such as " +
                        "signing in when the bot account cannot keep a session.",
                )
                .items(DemoSchemas.step)
                .build(),
        )
        .addProperty(
            "scenes",
            DemoSchemas.scenes(
                "2 to 6 scenes in order. Each ends on a wait (visible or text) for the result it shows, " +
                    "and focuses on it.",
            ),
        )
        .required("scenes")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val request = try {
            // A missing origin is read as blank, which stands for the app the studio shows.
            val defaulted = if (args is ObjectNode && !args.has("origin")) {
                // The copy leaves the caller's node unchanged. Arguments that are not an object
                // pass through untouched to the mapper.
                args.deepCopy().also { it.put("origin", "") }
            } else {
                args
            }
            val parsed: DemoCaptureRequest = Json.mapper.treeToValue(defaulted, DemoCaptureRequest::class.java)
            // A blank origin, including the default filled in above, is passed to appFor as null.
            // The conversation id always comes from the context and replaces any value that was
            // parsed from the arguments.
            parsed.copy(
                origin = demos.appFor(parsed.origin.takeIf { it.isNotBlank() }),
                conversationId = context.conversationId,
            )
        } catch (e: ToolFailure) {
            throw e
        } catch (e: Exception) {
            throw ToolFailure(
                "The demo is not in the expected shape.",
                "give origin and scenes, each scene with id, title, caption and steps.",
            )
        }
        val made = try {
            demos.capture(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The capture's own message is passed on so the model can act on it. The fallback text
            // is used only when that message is null.
            throw ToolFailure(e.message ?: "The demo could not be captured.", "fix what is said and call demo_capture again.")
        }
        val job = made.job
        // The scenes asked for, and the ids of the scenes that were captured.
        val asked = job.script?.scenes.orEmpty()
        // The number of checkpoints is the number of scenes captured. With no recording it is 0.
        val checkpoints = job.recording?.checkpoints.orEmpty().map { it.id }
        // Only a new demo gets a card.
        val card = if (request.demo == null) {
            WidgetResponse(
                id = Widgets.id(context),
                component = "demo_live",
                title = job.title,
                data = mapOf(
                    "jobId" to job.id,
                    "origin" to request.origin,
                    "title" to job.title,
                ),
            )
        } else {
            null
        }
        val failure = made.failure
        // With no failure, every asked scene was either captured now or already captured earlier,
        // and those earlier ones are listed as skipped.
        if (failure == null) {
            val skipped = if (made.skipped.isEmpty()) {
                ""
            } else {
                "Already captured, not redone: ${made.skipped.joinToString()}. "
            }
            return ToolResult(
                text = "Captured \"${job.title}\" (demo ${job.id}): ${checkpoints.size} scenes, " +
                    "exported as an animated page. $skipped" +
                    "The user sees the demo on a card, where they can change captions or make a video.",
                summary = "${checkpoints.size} scenes",
                widget = card,
                next = "say in one line what the demo shows. Ask the user nothing.",
            )
        }
        // blocked stays null when the failure's scene id matches no asked scene, for example an
        // empty id during setup. The reply then gives only the problem.
        val blocked = asked.find { it.id == failure.scene }
        // getOrNull yields null when the step index is outside the scene's steps. The failure is
        // then placed on "its result or focus" rather than on a step.
        val stopped = blocked?.steps?.getOrNull(failure.step)
        val reply = buildString {
            append(
                "Captured ${checkpoints.size} of ${asked.size} scenes of \"${job.title}\" (demo ${job.id}). ",
            )
            if (blocked == null) {
                append("The capture stopped: ${failure.problem}").append('\n')
            } else {
                // The step is 0-based, so step 2 with action click and a target by label named
                // Save reads `step 3 (click label "Save")`. A step without a target shows just the
                // action.
                val where = stopped?.let { "step ${failure.step + 1} (${it.action}${it.target?.let { t -> " ${t.by} \"${t.name}\"" }.orEmpty()})" }
                    ?: "its result or focus"
                append("Scene \"${blocked.id}\" stopped at $where: ${failure.problem}").append('\n')
            }
            if (failure.nearest.isNotEmpty()) {
                append("Nearest names on the page: ${failure.nearest.joinToString(", ")}.").append('\n')
            }
            // The page tree is appended last, and the follow-up instruction tells the model to
            // take names exactly from it.
            failure.look?.let { append(DemoPage.describe(it)) }
        }
        return ToolResult(
            text = reply,
            summary = "stopped at ${failure.scene.ifEmpty { "the start" }}",
            widget = card,
            next = if (blocked == null) {
                "tell the user in one line why it stopped and what would fix it."
            } else {
                "fix scene \"${blocked.id}\" from the page above (names exactly as it gives them) and call " +
                    "demo_capture again with demo=\"${job.id}\" and only the scenes from \"${blocked.id}\" on. " +
                    "The page is where the scene stopped, so the fixed scene starts from there."
            },
        )
    }
}
