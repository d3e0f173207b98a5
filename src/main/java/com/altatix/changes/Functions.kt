package com.altatix.changes

import com.altatix.workspace.CodeIndexer
import com.altatix.workspace.Languages
import com.altatix.workspace.Source

/** A function of a file: its [name] and 1-based lines [start]..[end]. */
internal data class Fn(val name: String, val start: Int, val end: Int)

/** Finds the functions of one revision of a file by the workspace index's per-language rules. */
internal object Functions {
    fun of(file: String, lines: List<String>): List<Fn> {
        val language = Languages.of(file)?.takeIf { it in Languages.INDEXED } ?: return emptyList()
        return CodeIndexer.build(listOf(Source(file, language, lines)), "").index.functions
            .map { Fn(it.label, it.startLine, it.endLine) }
    }

    /** The innermost of [fns] holding [line]. */
    fun at(fns: List<Fn>, line: Int): Fn? = fns.filter { line in it.start..it.end }.minByOrNull { it.end - it.start }
}
