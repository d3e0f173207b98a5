/*
 * Lets the model create a file through the code writer. The call checks the edit permit, reads the
 * path and text from the arguments, and hands them to the writer as the assistant's work in the
 * current turn. It then turns the edit into a tool result with an edit card. A CodeWriterException
 * from the writer goes to refused instead of being returned.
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
 * Creates a new file in the open folder. Gated behind the per-question edit permit, like [EditFileTool].
 */
class CreateFileTool(private val writer: CodeWriter) : AiTool {
    override val name = "create_file"
    override val title = "Creating a file"
    override val isSource = false
    override val writes = true
    override val description =
        "Create a new file in the open folder with the given text. The file must not exist yet: to change " +
            "a file that exists, read it and use edit_file. Folders on the way are created."

    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("file", "The new file's path in the folder, relative to it.")
        .addStringProperty("text", "The whole text of the file.")
        .required("file", "text")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // Runs first, before any argument is read or the writer is called.
        ensureAllowed(context)
        val file = string(args, "file") ?: throw ToolFailure("file is required.", "name the new file's path in the folder.")
        // A missing or JSON-null text gives an empty file rather than a failure, though the schema
        // lists text as required.
        val text = args["text"]?.takeIf { !it.isNull }?.asString() ?: ""
        val edit = try {
            writer.create(file, text, Author.ASSISTANT, context.turnId)
        } catch (e: CodeWriterException) {
            refused(e)
        }
        val done = described(edit, "Created")
        return ToolResult(done.text, done.summary, widget = editWidget(edit, context), next = done.next)
    }
}
