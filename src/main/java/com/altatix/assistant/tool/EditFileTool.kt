/*
 * Takes the model's JSON arguments (a file path, the text to find and the text to put in its
 * place) and passes them to CodeWriter.replace, tagged with the assistant as author and the
 * current turn's id. The edit permit is checked before any argument is read. A CodeWriterException
 * from the writer is rethrown as a ToolFailure through refused. A successful edit returns the text
 * and summary from described, together with the card from editWidget.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.codewriter.Author
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.CodeWriterException
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Replaces text in a file of the open folder — the chat's way to change a project.
 * Gated behind the per-question edit permit.
 */
class EditFileTool(private val writer: CodeWriter) : AiTool {
    override val name = "edit_file"
    override val title = "Editing the code"
    override val isSource = false
    override val writes = true
    override val description =
        "Change a file in the open folder by replacing `old_text` with `new_text`. `old_text` must be " +
            "copied exactly from the file as you last read it (spaces, tabs and blank lines included, " +
            "without the line numbers read_code shows) and appear once: include a few unchanged lines " +
            "around the change to make it unique, or set replace_all. Read the lines first; never guess " +
            "them. One edit per call; several calls for several places. To delete, leave new_text empty."

    /**
     * Only file, old_text and new_text are required, so a call that leaves out replace_all still
     * validates and falls back to a single replacement.
     */
    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("file", "The file's path in the folder, as search_code and list_files show it.")
        .addStringProperty("old_text", "The exact text to replace.")
        .addStringProperty("new_text", "The text to put in its place.")
        .addBooleanProperty("replace_all", "Replace every occurrence of old_text. Default false.")
        .required("file", "old_text", "new_text")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // This runs first, so a question with edits switched off fails with the permit message
        // even when the arguments are also bad.
        ensureAllowed(context)
        val file = string(args, "file") ?: throw ToolFailure("file is required.", "name the file as search_code shows it.")
        // A JSON null counts as missing here, but an empty string is passed on to the writer
        // unchanged.
        val old = args["old_text"]?.takeIf { !it.isNull }?.asString() ?: throw ToolFailure("old_text is required.")
        // A missing or null new_text becomes an empty string, which turns the call into a deletion
        // of old_text.
        val new = args["new_text"]?.takeIf { !it.isNull }?.asString() ?: ""
        // Only a real JSON boolean true counts: a string "true", a number or a missing key all
        // give false.
        val all = args["replace_all"]?.let { it.isBoolean && it.asBoolean() } ?: false
        val edit = try {
            writer.replace(file, old, new, all, Author.ASSISTANT, context.turnId)
        } catch (e: CodeWriterException) {
            // refused never returns, so the try expression's value is always the writer's
            // EditResponse.
            refused(e)
        }
        val done = described(edit, "Edited")
        return ToolResult(done.text, done.summary, widget = editWidget(edit, context), next = done.next)
    }
}
