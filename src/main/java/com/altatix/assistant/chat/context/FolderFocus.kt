package com.altatix.assistant.chat.context

import com.altatix.workspace.tool.FolderOutline

/** A folder the user pointed at, as an outline of what lies in it. */
object FolderFocus {
    private const val MAX_ENTRIES = 40

    /** [lead], then the folder's subfolders and files (at most [MAX_ENTRIES] of each), and how to read them. */
    fun describe(outline: FolderOutline, lead: String): String = buildString {
        val prefix = if (outline.folder.isEmpty()) "" else "${outline.folder}/"
        appendLine("$lead, with ${outline.files} file${if (outline.files == 1) "" else "s"} under it:")
        outline.subfolders.entries.take(MAX_ENTRIES).forEach { (name, files) -> appendLine("- $prefix$name/ ($files files)") }
        outline.own.take(MAX_ENTRIES).forEach { appendLine("- $prefix$it") }
        val left = (outline.subfolders.size - MAX_ENTRIES).coerceAtLeast(0) + (outline.own.size - MAX_ENTRIES).coerceAtLeast(0)
        if (left > 0) appendLine("…and $left more entries.")
        append("Read its files with list_files, glob and read_file.")
    }

    /** The folder as prose names it. */
    fun name(folder: String): String = folder.trim('/').let { if (it.isEmpty()) "the whole folder" else "`$it`" }
}
