/*
 * Answers the model's request for the project map's summary, taking no arguments. When the map
 * supplier yields nothing, it refuses and points to `list_files`; otherwise it returns the map's
 * text, with the file and role counts as a summary.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.ProjectMapFacts
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** "describe_architecture": the project map's languages, top folders and files by role. */
class DescribeArchitectureTool(private val map: () -> ProjectMapFacts?) : ReadTool {
    override val name = "describe_architecture"
    override val title = "Describing the architecture"
    override val description = "Describe the project from its map: languages, top folders, and its controllers, services, models, tests, config…"
    /**
     * An empty object schema: the tool takes no arguments.
     */
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun run(args: JsonNode): ToolResult {
        // The map is only read here, never built.
        val facts = map() ?: return refusal("The project has no map yet.", "list_files to see the folder's layout.")
        return found(facts.describe(), "${facts.files} files, ${facts.roles.size} roles", next = "find_by_role for the files of one role.")
    }
}
