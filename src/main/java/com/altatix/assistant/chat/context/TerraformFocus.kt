/*
 * Turns the Terraform part of a request's context into a text section, saying less as less is
 * known: only the module when no component is selected, the address when no file or start line is
 * given, the declaring location when the block cannot be read. Otherwise it reads the file through
 * the workspace, numbers the block's lines from its start line and caps the text with
 * RunawayGuard, recording the block's range as seen.
 */
package com.altatix.assistant.chat.context

import com.altatix.ai.session.RunawayGuard
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.numbered
import java.util.concurrent.CancellationException

/**
 * Context for the Terraform view: the root module the user is on and, when a component
 * is selected, its address and the numbered lines of its block.
 */
class TerraformFocus(private val workspace: WorkspaceManager) : ContextProvider {

    override val id = "terraform"

    override suspend fun provide(asked: Asked): ContextSection? {
        val context = asked.context ?: return null
        val terraform = context.terraform ?: return null

        val module = if (terraform.root.isBlank()) "the folder's own root module" else "the root module `${terraform.root}`"
        val address = terraform.address
            ?: return ContextSection("The user is in the Terraform view, on $module, with no component selected.")

        val file = terraform.file
        val start = terraform.line
        // With no end line, the block is just its start line.
        val end = terraform.endLine ?: start
        if (file == null || start == null || end == null) {
            return ContextSection("The user is in the Terraform view, on $module, with `$address` selected.")
        }

        val text = block(file, start, end)
            ?: return ContextSection("The user is in the Terraform view, on $module, with `$address` selected, declared at $file:$start.")

        val body = buildString {
            appendLine("The user is in the Terraform view, on $module, with `$address` selected. Its block, $file:$start–$end:")
            append(RunawayGuard.lines(numbered(text, start), MAX_BLOCK, "Read the rest of $file for more."))
        }
        return ContextSection(body, seen = listOf(CodeLocation(file, start, end)))
    }

    private suspend fun block(file: String, start: Int, end: Int): String? = try {
        val lines = String(workspace.file(file), Charsets.UTF_8).lines()
        if (start < 1 || start > lines.size) null else lines.subList(start - 1, minOf(end, lines.size)).joinToString("\n")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    private companion object {
        // Limit handed to RunawayGuard for the block's text.
        const val MAX_BLOCK = 20_000
    }
}
