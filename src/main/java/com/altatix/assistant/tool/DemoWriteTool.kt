/*
 * Lets the agent set a demo's title, summary and scene wording in one call. The raw arguments are
 * mapped straight onto DemoWording, tagged with the conversation id, and passed with the demo id
 * to DemoScripts.reword. The reply text is built from the returned job's title and the number of
 * scenes sent. A malformed argument tree and a failed reword both surface as ToolFailure, and only
 * the second lets cancellation through untouched.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.client.Json
import com.altatix.client.request.DemoWording
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.util.concurrent.CancellationException
import tools.jackson.databind.JsonNode

/**
 * Writes the wording of a demo in one call: its title, its summary, and its scenes' titles and captions.
 */
class DemoWriteTool(private val demos: DemoScripts) : AiTool {

    override val name = "demo_write"

    override val description = "Set a demo's title, its one-sentence summary and its scenes' titles and captions in one call; what is left out stays. Captions say what the viewer sees happen, in a short sentence, using the labels on screen; never invent a result the scene does not show. The page is made again and the studio plays it."

    /**
     * Only demo is required at the top level and only id inside each scene, so a call may change
     * any subset of the wording.
     */
    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("demo", "The demo's id.")
        .addStringProperty("title", "The demo's title, a few words.")
        .addStringProperty("summary", "One sentence: what the demo shows and why it matters.")
        .addProperty(
            "scenes",
            JsonArraySchema.builder()
                .items(
                    JsonObjectSchema.builder()
                        .addStringProperty("id", "The scene's id, as demo_scenes gave it.")
                        .addStringProperty("title", "The scene's title, a few words.")
                        .addStringProperty("caption", "One short sentence the viewer reads.")
                        .required("id")
                        .build(),
                ).build(),
        )
        .required("demo")
        .build()

    /**
     * Five minutes, the same ceiling as the sign-in tool.
     */
    override val timeoutMillis: Long = 300_000

    override val title = "Writing the demo's words"

    override val isSource = false

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // The id is read on its own because the error hint and the reword call need it even though
        // the whole tree is also mapped below.
        val id = string(args, "demo") ?: throw ToolFailure("demo is required.")
        val wording = try {
            // The whole argument tree, demo field included, is mapped. Any mapping error, such as
            // a wrongly typed field, is replaced by a fixed message plus a hint on the expected
            // shape.
            Json.mapper.treeToValue(args, DemoWording::class.java)
                .copy(conversationId = context.conversationId)
        } catch (cause: Exception) {
            throw ToolFailure(
                "The wording is not in the expected shape.",
                "give demo, and title, summary or scenes (each with id and caption).",
            )
        }

        val job = try {
            // The conversation id travels inside the wording, not as a separate argument.
            demos.reword(id, wording)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            throw ToolFailure(cause.message ?: "The demo could not be reworded.")
        }

        // The count comes from the scenes sent, not from the job. For example, one scene gives "1
        // scene changed" and three give "3 scenes changed".
        return ToolResult(
            text =
                "Demo $id reworded: \"${job.title}\", ${wording.scenes.size} scene" +
                    "${if (wording.scenes.size == 1) "" else "s"} changed. The page is being " +
                    "made again; the studio plays it.",
            summary = "reworded",
            next =
                "say in one line that the captions are written and the user can ask for changes. Ask nothing.",
        )
    }
}
