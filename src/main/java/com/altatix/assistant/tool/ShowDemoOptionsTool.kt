/*
 * Checks and shows the use cases the model offers for a demo. Each kept option needs a title and a
 * file that exists in the open folder, and its line is validated. The cleaned options are saved as
 * the studio's suggestions before the card is returned. The checkLine extension at the end reads a
 * file's line count and is also used by the demo feature tool.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.int
import com.altatix.chatagent.string
import com.altatix.client.response.WidgetResponse
import com.altatix.workspace.WorkspaceManager

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import java.util.concurrent.CancellationException

import tools.jackson.databind.JsonNode

/**
 * Ends the turn with a card of use cases the user can pick one demo from, each with why it is
 * worth showing and where it lives in the code; the studio keeps them as its suggestions.
 */
class ShowDemoOptionsTool(
    private val workspace: WorkspaceManager,
    private val demos: DemoScripts,
) : AiTool {

    override val name = "show_demo_options"

    override val title = "Offering demos to pick from"

    override val isSource = false

    override val description =
        "Put a card in the chat with 2 to 6 use cases a person would recognize, to pick one to demo: " +
            "each with a title, why it is worth showing, and where it is in the code (file and line, as " +
            "find_demo_candidates or your reads gave them). Then stop; the user picks one."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addProperty(
            "options",
            JsonArraySchema.builder()
                .description("The use cases, most worth showing first.")
                .items(
                    JsonObjectSchema.builder()
                        .addStringProperty("title", "The use case, in a few words.")
                        .addStringProperty("why", "One sentence: what a viewer would see and why it matters.")
                        .addStringProperty("file", "The page, screen or handler's file, from the project root.")
                        .addIntegerProperty("line", "Its line, from 1.")
                        .addStringProperty("path", "Where it starts, such as /orders.")
                        .addEnumProperty("surface", listOf("web", "terminal", "mobile"))
                        .required("title", "why", "file")
                        .build(),
                )
                .build(),
        )
        .addStringProperty("note", "Optional: one sentence above the options.")
        .required("options")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // A missing key or a value that is not an array counts as no options and gets the same
        // failure.
        val given = args["options"]?.takeIf { it.isArray }?.toList().orEmpty()
        if (given.isEmpty()) {
            throw ToolFailure(
                "Give the use cases to pick from.",
                "call find_demo_candidates, group what it lists into 2 to 6 use cases, then show_demo_options.",
            )
        }
        // Only the first MAX (6) options are kept, silently; a seventh or later one is neither
        // checked nor shown. The first option without a title or file aborts the whole call, so no
        // suggestions are kept.
        val options = given.take(MAX).map { option ->
            val title = string(option, "title")?.take(80) ?: throw ToolFailure("Each option needs a title.")
            val file = string(option, "file") ?: throw ToolFailure("\"$title\" needs its file.")
            val line = workspace.checkLine(title, file, int(option, "line"))
            mapOf(
                "title" to title,
                "why" to string(option, "why")?.take(300),
                "file" to file,
                "line" to line,
                "path" to string(option, "path"),
                "surface" to (string(option, "surface") ?: "web"),
            )
        }
        val note = string(args, "note")?.take(300)
        // Suggestions are kept only after every kept option has passed its checks, and before the
        // card is returned.
        demos.keepSuggestions(options, note)
        return ToolResult(
            text = "The user sees a card with ${options.size} use cases to pick from: " +
                options.joinToString("; ") { "\"${it["title"]}\" (${it["file"]}:${it["line"]})" } + ".",
            summary = "${options.size} use cases",
            widget = WidgetResponse(
                id = Widgets.id(context),
                component = "demo_options",
                title = "What to demo",
                data = mapOf("options" to options, "note" to note),
            ),
            next = "stop here: say in one line to pick one. Their pick comes as the next message.",
        )
    }

    private companion object {
        const val MAX = 6
    }
}

/** The [line] (1 when not given) of [file] in the open folder, or a refusal naming [what]. */
internal suspend fun WorkspaceManager.checkLine(what: String, file: String, line: Int?): Int {
    // The count comes from splitting the decoded text, so a trailing newline adds an empty last
    // line: "a\nb\n" counts 3.
    val lines = try {
        file(file).decodeToString().lines().size
    } catch (stop: CancellationException) {
        throw stop
    } catch (missing: Exception) {
        throw ToolFailure("\"$what\": $file is not in the open folder.", "give the file as find_demo_candidates listed it.")
    }
    // lines() always returns at least one element, so a missing line always passes, even for an
    // empty file; only an explicit line outside 1..lines fails.
    return (line ?: 1).takeIf { it in 1..lines } ?: throw ToolFailure("\"$what\": $file has $lines lines, not line $line.")
}
