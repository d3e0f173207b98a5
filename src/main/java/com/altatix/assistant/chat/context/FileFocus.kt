/*
 * Describes the user's open file: a bare note when it is unindexed, lacks a caret line or yields
 * no lines, else a numbered window around the caret, recorded as seen.
 */
package com.altatix.assistant.chat.context

import com.altatix.client.response.CodeLocation
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.numbered
import kotlin.math.max

/** The lines around the user's caret in the open file. */
class FileFocus(private val workspace: WorkspaceManager) : ContextProvider {
    override val id = "file"

    override suspend fun provide(asked: Asked): ContextSection? {
        val context = asked.context ?: return null
        val path = context.file ?: return null
        // From here a section is always returned, so a FirstOf stops at this provider.
        if (!workspace.isIndexed(path)) {
            return ContextSection("The user has the file $path open (not an indexed source file).")
        }
        val line = context.line
            ?: return ContextSection("The user has the file $path open.")
        val span = workspace.lines(path, max(1, line - BEFORE), line + AFTER)
            ?: return ContextSection("The user has the file $path open at line $line.")
        return ContextSection(
            "The user is at $path:$line. Around it:\n${numbered(span.text, span.startLine)}",
            seen = listOf(CodeLocation(span.file, span.startLine, span.endLine)),
        )
    }
    private companion object {
        const val BEFORE = 15
        const val AFTER = 25
    }
}
