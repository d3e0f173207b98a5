package com.altatix.assistant.tool

import com.altatix.assistant.memory.ChatMemory
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Lets the model drop one saved memory by its id, e.g. when the user says it is no longer true.
 *
 * It forgets by the id shown with the memory that comes with the question, so the model must
 * point at one it was shown.
 */
class ForgetTool(
    private val memory: ChatMemory,
    private val workspace: WorkspaceManager,
) : AiTool {
    override val name = NAME
    override val title = "Forgetting"
    override val description =
        "Forget one thing you remember about this folder, by its id from the memory that comes " +
            "with the question: when the user takes it back, or it is no longer true. To change a " +
            "memory, forget it and remember the new one."
    override val parameters =
        JsonObjectSchema.builder()
            .addStringProperty("id", "The memory's id.")
            .required("id")
            .build()
    override val isSource = false
    override val kind = "memory"

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val id = string(args, "id") ?: throw ToolFailure(
            "id is required.", "ids are listed with the memory that comes with the question."
        )
        // Memories are kept per open folder, keyed by its root path as text, so a forget only
        // reaches the memories of the folder open now. With no folder open there is nothing to
        // look in.
        val scope = workspace.root?.toString() ?: throw ToolFailure(
            "No folder is open, so nothing is remembered.",
        )
        // A null result means the id is not among this folder's memories, whether it is unknown or
        // already forgotten. The hint sends the model back to the ids it was shown.
        val removed = memory.forget(scope, id) ?: throw ToolFailure(
            "Nothing is remembered with the id $id.",
            "ids are listed with the memory that comes with the question.",
        )
        // Echoing the removed text lets the user see which memory went.
        return ToolResult("Forgotten: ${removed.text}", summary = removed.text)
    }

    companion object {
        const val NAME = "forget"
    }
}
