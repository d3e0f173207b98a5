/*
 * Lists the files that the project map gives one role. The asked role is lowercased, loses one
 * trailing "s" and then matches the first role key that starts with it. When no key matches, the
 * refusal names the roles that do exist.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.ProjectMapFacts
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** "find_by_role": the files the project map gives one role, e.g. every controller. */
class FindByRoleTool(private val map: () -> ProjectMapFacts?) : ReadTool {
    override val name = "find_by_role"
    override val title = "Finding files by role"
    override val description = "List the files of one role: controller, service, repository, model, test, config, migration, view, util, entry point or docs."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().addStringProperty("role", "The role, e.g. `controller`.").required("role").build()

    override suspend fun run(args: JsonNode): ToolResult {
        val facts = map() ?: return refusal("The project has no map yet.", "list_files to see the folder's layout.")
        // "Services" becomes "service" and "docs" becomes "doc"; a missing role is refused.
        val asked = args.text("role")?.lowercase()?.removeSuffix("s") ?: return refusal("role is required.", "give a role, e.g. `service`.")
        // Prefix matching lets "entry" find "entry point" and "doc" find "docs". A shorter prefix
        // picks whichever matching role comes first in the map's order.
        val role = facts.roles.keys.firstOrNull { it.startsWith(asked) }
            ?: return refusal("No file has the role \"$asked\".", "ask for one of: ${facts.roles.keys.joinToString()}.")
        // `getValue` cannot fail here, since `role` came from the map's own keys.
        val files = facts.roles.getValue(role)
        return found("${files.size} $role files:\n" + files.joinToString("\n") { "- $it" }, "${files.size} $role files", next = "outline_file the ones that matter.")
    }
}
