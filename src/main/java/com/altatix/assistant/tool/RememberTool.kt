/*
 * Saves one fact about the open folder through ChatMemory, stored under the workspace root path
 * and tagged Memory.ASSISTANT. The checks run in a set order. First the text argument, then an
 * open folder, and only then the write, so a missing argument or folder throws ToolFailure before
 * memory is touched. An AiFailure from the store is rethrown as a ToolFailure. On success the
 * result repeats the id and text of the record that remember returned.
 */
package com.altatix.assistant.tool

import com.altatix.ai.AiFailure
import com.altatix.assistant.memory.ChatMemory
import com.altatix.assistant.memory.Memory
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Keeps one lasting fact or preference about the open folder in the chat memory, for later
 * conversations.
 */
class RememberTool(
    private val memory: ChatMemory,
    private val workspace: WorkspaceManager,
) : AiTool {
    /**
     * The name comes from the companion constant, so the string "remember" is defined in one
     * place.
     */
    override val name = NAME
    override val title = "Remembering"
    override val description =
        "Remember one lasting fact or preference about this folder, for every later " +
            "conversation: when the user asks you to remember something, or corrects how " +
            "you should work here. One fact per call, in a sentence of at most ${ChatMemory.MAX_CHARS} " +
            "characters. Never a secret, never what the code already says, never what only " +
            "matters to this question."
    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("text", "The fact or preference, as a sentence that stands on its own.")
            .required("text")
            .build()
    override val isSource = false
    override val kind = "memory"

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        val text =
            string(args, "text")
                ?: throw ToolFailure(
                    message = "text is required.",
                    hint = "call remember with the fact in a sentence.",
                )
        // Memories are stored per folder. With no workspace root there is no key to store under,
        // so the call fails instead of writing.
        val root =
            workspace.root
                ?: throw ToolFailure("No folder is open, so there is nothing to remember it about.")
        val kept =
            try {
                // The root path, turned into a string, is the key for the memory, so a fact saved
                // in one folder is stored under that folder's path only.
                memory.remember(root.toString(), text, Memory.ASSISTANT)
            } catch (failure: AiFailure) {
                // A failure from the memory store is reported to the model as a tool failure.
                throw ToolFailure(failure.message)
            }
        // The reply uses kept.id and kept.text from the stored record, not the raw argument, so
        // the user is told what was actually saved.
        return ToolResult(
            text = "Remembered (id=${kept.id}): ${kept.text}",
            summary = kept.text,
            next = "tell the user in a few words what you will remember.",
        )
    }

    companion object {
        const val NAME = "remember"
    }
}
