/*
 * Reads the folder's runners from DemoScripts and answers the model with two views of them: a text
 * listing each runner, and a demo_runners card for the user. The model's `needed` names are
 * checked against that list before the card gets them. The result's `next` tells the model to stop
 * and wait for the user.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.string
import com.altatix.client.response.DemoRunner
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * Puts a card in the chat with the open folder's runners that bring an app up (the dev
 * server, the backend, docker compose), as the Run panel has them: each with one button
 * that runs it.
 */
class DemoRunnersTool(private val demos: DemoScripts) : AiTool {

    /**
     * The card's component carries the same string.
     */
    override val name = "demo_runners"

    override val title = "Asking you to start the app"

    override val isSource = false

    override val description =
        "Put a card in the chat with the open folder's runners that bring an app up (its dev " +
            "server, its backend, docker compose), as the Run panel has them, each with one Run " +
            "button and whether it runs now. Use it when the app, or what its page needs, is not " +
            "running: only when a look listed requests that failed. Never for an empty page (look " +
            "again), and never for a runner shown running or one a running runner starts (a " +
            "runDeployables or compose up that brings everything up). Name in `needed` the " +
            "runners the demo needs. Then stop: the user starts them and says so."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addProperty(
            "needed",
            JsonArraySchema.builder()
                .description("The runners the demo needs, by name as listed, in start order.")
                .items(JsonStringSchema.builder().build())
                .build(),
        )
        .addStringProperty("why", "One sentence: what is not running, as the page showed it.")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val runners = demos.runners()
        // A missing or non-array `needed` becomes an empty list, and entries that are blank after
        // trimming are dropped.
        val wanted = args["needed"]?.takeIf { it.isArray }
            ?.mapNotNull { it.asString()?.trim()?.takeIf(String::isNotBlank) } ?: emptyList()
        // Names that match no runner are dropped, ignoring case: "Backend" is kept for a runner
        // named "backend", in the model's own spelling.
        val needed = wanted.filter { name -> runners.any { it.name.equals(name, ignoreCase = true) } }

        val listed = runners.joinToString("\n") { runner ->
            val origin = if (runner.saved) "saved" else "suggested"
            // Only a runner's first address is shown, and a runner with no address adds nothing.
            val address = runner.addresses.firstOrNull()?.let { ", $it" }.orEmpty()
            "- ${runner.name}: `${runner.command}` in ${runner.folder} ($origin, ${runner.state}$address)"
        }
        // With no runners, the text never mentions `needed` and lists nothing.
        val text = when {
            runners.isEmpty() ->
                "This folder has no runner that brings an app up. The user sees a card saying so, " +
                    "with the Run panel to add one."
            else ->
                "The user sees a card with these runners, one Run each" +
                    (if (needed.isNotEmpty()) "; you asked for ${needed.joinToString()}" else "") +
                    ":\n$listed"
        }
        // The card's `needed` is the filtered list, and `why` is cut to its first 300 characters.
        return ToolResult(
            summary = "${runners.size} runners",
            text = text,
            widget = WidgetResponse(
                id = Widgets.id(context),
                component = "demo_runners",
                title = "Start what the demo needs",
                data = mapOf(
                    "needed" to needed,
                    "why" to string(args, "why")?.take(300),
                    "root" to demos.folder(),
                ),
            ),
            next = "stop here: say in one line what to start. The user presses Run and tells you when it is up.",
        )
    }
}
