package com.altatix.workspace.tool

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.FlowNode
import com.altatix.workspace.WorkspaceManager

/** Numbered code for the model ([text]) and the lines it shows ([shown]). */
class CodeExcerpt(val text: String, val shown: List<CodeLocation>) {
    companion object {
        /** Most lines an excerpt shows. */
        const val MAX_LINES = 80

        /** The function [node]'s lines; a long one shows [MAX_LINES] around [line] (else its head). */
        suspend fun function(workspace: WorkspaceManager, node: FlowNode, line: Int? = null): CodeExcerpt? {
            val size = node.endLine - node.startLine + 1
            val start = if (size <= MAX_LINES || line == null) node.startLine
            else (line - MAX_LINES / 2).coerceIn(node.startLine, node.endLine - MAX_LINES + 1)
            val span = workspace.lines(node.file, start, minOf(node.endLine, start + MAX_LINES - 1)) ?: return null
            val cut = if (span.endLine < node.endLine || span.startLine > node.startLine)
                "\n(lines ${span.startLine}-${span.endLine} of ${node.startLine}-${node.endLine}; read_code reads the rest.)" else ""
            return CodeExcerpt(
                numbered(span.text, span.startLine) + cut,
                listOf(CodeLocation(span.file, span.startLine, span.endLine, "${node.owner}.${node.label}")),
            )
        }

        /** The head of the file at [path]: its first [MAX_LINES] lines. */
        suspend fun file(workspace: WorkspaceManager, path: String): CodeExcerpt? {
            val span = workspace.lines(path, 1, MAX_LINES) ?: return null
            val more = workspace.lines(path, MAX_LINES + 1, MAX_LINES + 1) != null
            return CodeExcerpt(
                numbered(span.text, 1) + if (more) "\n(the file goes on; read_code reads the rest.)" else "",
                listOf(CodeLocation(span.file, span.startLine, span.endLine)),
            )
        }
    }
}
