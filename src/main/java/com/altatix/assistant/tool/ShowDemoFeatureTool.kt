/*
 * Turns the demo the model drafted into a card. The arguments are mapped to a DemoScript, its
 * origin is set, DemoScripts checks it, then it is stored and shown in a widget with a checked
 * source location. A shape error or any listed problem becomes a ToolFailure carrying a hint, so
 * the model can call again; record is only reached once the script has no problems. The
 * description is rebuilt on each read from the actions DemoScripts lists.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.int
import com.altatix.chatagent.string
import com.altatix.client.Json
import com.altatix.client.request.DemoScript
import com.altatix.client.response.WidgetResponse
import com.altatix.workspace.WorkspaceManager

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * Ends the turn with a card of the demo drafted for the picked use case: its scenes, checked against
 * the studio's actions and handed to the studio, which records it when the user presses the card.
 */
class ShowDemoFeatureTool(
    private val workspace: WorkspaceManager,
    private val demos: DemoScripts,
) : AiTool {

    override val name = "show_demo_feature"

    override val title = "Drafting the demo"

    override val isSource = false

    /**
     * A getter, not a stored value: each read joins the current actions as "surface: action
     * (value), …; surface: …" into the text the model sees.
     */
    override val description: String
        get() {
            val actions = demos.actions().entries.joinToString("; ") { (surface, acts) ->
                "$surface: " + acts.entries.joinToString(", ") { "${it.key} (${it.value})" }
            }
            return "Put a card in the chat with the demo drafted for the use case the user picked: its title, " +
                "summary, start path and 2 to 6 scenes, each with steps in the words on screen, as read in the " +
                "page's code. The studio records it when the user presses the card. Then stop. Actions: $actions"
        }

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("title", "The use case, in a few words.")
        .addStringProperty("summary", "One sentence: what the demo shows and why it matters.")
        .addStringProperty("origin", "Leave out: the app the studio shows. Only for another app the user named.")
        .addStringProperty("start", "The path the first scene starts on, such as /orders.")
        .addStringProperty("file", "The page or handler's file, from the project root.")
        .addIntegerProperty("line", "Its line, from 1.")
        .addProperty(
            "setup",
            JsonArraySchema.builder().description("Steps done before the first scene, never pictured.").items(DemoSchemas.step).build(),
        )
        .addProperty("scenes", DemoSchemas.scenes("2 to 6 scenes in order, each ending on the result it shows."))
        .required("title", "scenes")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val parsed = try {
            // file and line are not part of the script, so they are removed from a copy before
            // mapping, and args keeps them for the reads below. Arguments that are not an object
            // fail the cast and land in the same catch.
            val script = (args as ObjectNode).deepCopy().apply { remove("file"); remove("line") }
            Json.mapper.treeToValue(script, DemoScript::class.java)
        } catch (bad: Exception) {
            throw ToolFailure(
                "The demo is not in the expected shape.",
                "give title and scenes, each scene with id, title, caption and steps.",
            )
        }
        // An origin the model gives is resolved through appFor; when it is absent, or appFor
        // returns null, the studio's own app is used instead.
        val script = parsed.copy(origin = string(args, "origin")?.let { demos.appFor(it) } ?: demos.studioApp())
        val problems = demos.problems(script)
        if (problems.isNotEmpty()) {
            throw ToolFailure(
                "The demo does not check out.",
                "fix these and call show_demo_feature again: " + problems.joinToString(" "),
            )
        }
        val file = string(args, "file")
        // The line is checked only when a file was given. checkLine throws a ToolFailure for a
        // file outside the folder or a line out of range, after the script has passed its checks
        // but before it is recorded.
        val line = file?.let { workspace.checkLine(script.title, it, int(args, "line")) }
        val id = demos.record(script)
        // A null id from record still yields the card; only the text changes to say the studio
        // cannot record it.
        val handed = if (id == null) "The studio cannot record it here." else "The studio keeps it as demo $id."
        return ToolResult(
            text = "The user sees the demo \"${script.title}\" on a card: ${script.scenes.size} scenes " +
                "(${script.scenes.joinToString { it.id }}). $handed",
            summary = script.title,
            widget = WidgetResponse(
                id = Widgets.id(context),
                component = "demo_feature",
                title = script.title,
                data = mapOf("demo" to id, "script" to script, "file" to file, "line" to line),
            ),
            next = "stop here: say in one line what the demo will show. The user records it from the card.",
        )
    }
}
