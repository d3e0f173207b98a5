package com.altatix.assistant.tool

import com.altatix.ai.session.FileTools
import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.SessionTool
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.TreeResponse
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.io.IOException
import tools.jackson.databind.JsonNode

/** Wraps one of the session's [FileTools] (glob / grep / read_file) for the UI agent, fetching the
 * file tree afresh for each call. */
class FileTool private constructor(
    private val workspace: WorkspaceManager,
    override val name: String,
    override val title: String,
) : AiTool {

    /** The tool's model-facing description and JSON-schema parameters, both taken from [FileTools].
     * `onShown` is a no-op since only this metadata is read. */
    private val described = over { _, _, _ -> }
    override val description: String = described.specification().description()
    override val readsFolder: Boolean = true
    override val parameters: JsonObjectSchema = described.parameters

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // Collected per call, so ranges never carry over between calls.
        val shown = mutableListOf<CodeLocation>()
        /** Record a shown line range, first coalescing with the previous one if both the file and
         * the range touch or overlap, so consecutive reads form one block instead of two. */
        val tool = over { file, start, end ->
            val last = shown.lastOrNull()
            // Merges only onto the last range and only for the same file. A range ending just
            // before the last one stays separate: last 10–20 with new 21–30 becomes 10–30, but new
            // 5–9 is added on its own.
            if (last != null && last.file == file && start <= last.endLine + 1 && end >= last.startLine) {
                shown[shown.lastIndex] = last.copy(startLine = minOf(last.startLine, start), endLine = maxOf(last.endLine, end))
            } else {
                shown.add(CodeLocation(file, start, end))
            }
        }
        val text = try {
            tool.run(args)
        } catch (refusal: SessionRefusal) {
            // The refusal's message becomes the failure's text.
            throw ToolFailure(refusal.message)
        }
        // The first line, without its trailing period, is the headline.
        val headline = text.lineSequence().first().removeSuffix(".")
        return ToolResult(text, headline, shown)
    }

    /** Builds the [FileTools] set over [workspace], with the file tree fetched at most once, and
     * returns the tool named like this one. [onShown] receives each line range the tool shows. */
    private fun over(onShown: (file: String, start: Int, end: Int) -> Unit): SessionTool {
        var tree: TreeResponse? = null
        // The tree is fetched only when a tool first needs it, then reused. Each call builds a new
        // tool, so every call starts with a fresh tree.
        suspend fun tree() = tree ?: workspace.tree().also { tree = it }
        // first throws if no tool has this name. The names come only from all().
        return FileTools(
            files = { tree().files },
            readFile = ::text,
            truncated = { tree().truncated },
            pageChars = PAGE_CHARS,
            onSee = onShown,
        ).all().first { it.name == name }
    }

    /** The file at [path] decoded as UTF-8, or `null` if the workspace refuses it or it won't read. */
    private suspend fun text(path: String): String? = try {
        // A refused or unreadable file yields null rather than failing the whole call.
        workspace.file(path).toString(Charsets.UTF_8)
    } catch (e: WorkspaceException) {
        null
    } catch (e: IOException) {
        null
    }

    companion object {
        private const val PAGE_CHARS = 12000

        /** The three tools in `glob → grep → read_file` order, backed by [workspace]. */
        fun all(workspace: WorkspaceManager): List<AiTool> = listOf(
            FileTool(workspace, "glob", "Finding files"),
            FileTool(workspace, "grep", "Searching lines"),
            FileTool(workspace, "read_file", "Reading a file"),
        )
    }
}
