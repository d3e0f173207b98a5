/*
 * Implements an AI tool that takes a demo id from the model's JSON arguments, loads that demo
 * through DemoScripts.demo and renders its script as plain text. The text has a header line with
 * the title and summary, one line per scene, and one indented line per step. Failures from the
 * lookup become ToolFailure messages the model can read, but coroutine cancellation is passed on
 * unchanged. The result carries a scene-count summary and a next hint that points the model to a
 * single demo_write call.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.util.concurrent.CancellationException
import tools.jackson.databind.JsonNode

// Reads a demo the user already has, so it can be reworded.
class DemoScenesTool(private val demos: DemoScripts) : AiTool {
    override val name = "demo_scenes"
    /**
     * 300_000 ms allows the call up to five minutes.
     */
    override val timeoutMillis = 300_000L
    override val title = "Reading the demo"
    override val description = "Read a demo the user has (by its id): its title, summary, and each " +
        "scene's id, title, caption and the steps done in it. Use it before rewording a demo with " +
        "demo_write."

    override val parameters =
        JsonObjectSchema.builder()
            .addStringProperty("demo", "The demo's id, as the user's message or an earlier tool gave it.")
            .required("demo")
            .build()

    override val isSource = false

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val id = string(args, "demo") ?: throw ToolFailure("demo is required.")
        val demo = try {
            demos.demo(id)
        } catch (failed: CancellationException) {
            throw failed
        } catch (failed: Exception) {
            // If the lookup failure carries no message, the model is told that the demo does not
            // exist.
            throw ToolFailure(failed.message ?: "There is no such demo.")
        }
        // Only the script has titles and scenes to print, so a demo without one is reported as a
        // failure instead of returning empty text.
        val script = demo.script ?: throw ToolFailure("Demo $id kept no scenes.")
        val text =
            buildString {
                append("Demo $id: \"${script.title}\". Summary: ${script.summary.ifBlank { "(none)" }}").append('\n')
                script.scenes.forEach { scene ->
                    append("- ${scene.id}: \"${scene.title}\". Caption: ${scene.caption.ifBlank { "(none)" }}")
                        .append('\n')
                    scene.steps.forEach { step ->
                        val target = step.target?.let { " ${it.role ?: it.by} \"${it.name}\"" }.orEmpty()
                        // Caps a step's value at its first 60 characters, so long typed text
                        // cannot swell the reply.
                        val value = step.value?.let { " = \"${it.take(60)}\"" }.orEmpty()
                        append("    ${step.action}$target$value").append('\n')
                    }
                }
            }
        return ToolResult(
            text = text,
            summary = "${script.scenes.size} scenes",
            next =
                "word it in one demo_write call: a title, a one-sentence summary, and each scene's " +
                    "caption.",
        )
    }
}
