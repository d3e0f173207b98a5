/*
 * Reads one page of the demoed app for the model. It settles the origin with appFor and parses any
 * steps into DemoStep values. It hands these and the path to DemoScripts.look, then returns the
 * page as text built by DemoPage.describe. A step that stops the run, and any other failure except
 * cancellation, comes back as a ToolFailure with a hint.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.client.Json
import com.altatix.client.request.DemoStep

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import java.util.concurrent.CancellationException

import tools.jackson.databind.JsonNode

/** Opens a page of the app being demoed and reads it as its accessibility tree. */
class DemoLookTool(private val demos: DemoScripts) : AiTool {
    override val name = "demo_look"
    /**
     * 300_000 ms gives one look up to five minutes.
     */
    override val timeoutMillis: Long = 300_000L
    override val title = "Looking at the app"
    override val isSource = false
    override val description =
        "Open the app being demoed in the demo studio's browser (the one the user watches, signed in " +
            "as they are) and read the page as its accessibility tree: every role and accessible name " +
            "on it. Give the app's local origin and, optionally, the path to open. The app is started " +
            "first when it is not running. Name demo_capture's targets exactly as this tree does."

    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("origin",
            "Leave out: the app the studio shows. Only to switch to another app the user named: its local address.")
        .addStringProperty("path",
            "Optional: the path to open, such as /orders. Without it, the page stays where it is.")
        .addProperty(
            "steps",
            JsonArraySchema.builder()
                .description(
                    "Optional: steps done on the page before it is read, never pictured: a click to the " +
                        "page behind it, a form filled (a sign-up). Names exactly as a look's tree gives them."
                )
                .items(DemoSchemas.step)
                .build(),
        )
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // With no origin, appFor uses the app the studio shows. It rejects an asked origin that
        // differs from a shown app by more than trailing slashes.
        val origin = demos.appFor(string(args, "origin"))
        val rawSteps = args["steps"]
        // Steps that are absent or not an array mean no steps, and an array Jackson can map
        // becomes the list. An array it can't map ends the call, so steps given as a string are
        // ignored while a malformed array is refused.
        val steps = rawSteps
            ?.takeIf { it.isArray }
            ?.let {
                // runCatching turns a mapping error into null, which sends control to the run
                // block below.
                runCatching { Json.mapper.treeToValue(it, Array<DemoStep>::class.java).toList() }
                    .getOrNull()
            }
            ?: run {
                // Only an array that failed to map arrives here as an array, so that is the one
                // case refused.
                if (rawSteps?.isArray == true) {
                    throw ToolFailure(
                        "steps are not in the expected shape.",
                        "give each step an action, and a target or value as its action needs.",
                    )
                }
                emptyList<DemoStep>()
            }
        val page = try {
            demos.look(origin, string(args, "path"), steps)
        } catch (fail: CancellationException) {
            // Cancellation passes through before the other branches can wrap it.
            throw fail
        } catch (fail: DemoStepsStopped) {
            // A stopped step is described through DemoPage.stopped together with the steps as
            // given, ahead of the general branch.
            throw ToolFailure(
                DemoPage.stopped(fail.failure, steps),
                "fix that step from the page above and look again.",
            )
        } catch (fail: Exception) {
            throw ToolFailure(
                fail.message ?: "The app could not be opened.",
                "check the origin in the app's config; demo_runners starts what serves it.",
            )
        }
        // The summary carries only the page's route, while the full tree goes in text.
        return ToolResult(
            text = DemoPage.describe(page),
            summary = page.route,
            next = "write every scene from this tree and call demo_capture once with all of " +
                "them: targets by role with the role and the quoted name exactly as above " +
                "(a field by label when the tree names it so). Look again only for a page " +
                "this one does not lead to.",
        )
    }
}
