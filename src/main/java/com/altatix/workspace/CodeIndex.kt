package com.altatix.workspace

import com.altatix.client.response.FlowNode

/**
 * The folder's code index, built by simple per-language rules: its source files, the types and
 * functions they declare with their line ranges, and the call edges between indexed functions.
 */
data class CodeIndex(
    val files: List<String>,
    val types: List<TypeNode>,
    val functions: List<FlowNode>,
    val edges: List<FlowEdge>,
) {
    /** The innermost indexed function whose lines hold [line] of [file], or null. */
    fun functionAt(file: String, line: Int): FlowNode? =
        functions.filter { it.file == file && line in it.startLine..it.endLine }
            .minByOrNull { it.endLine - it.startLine }
}

/** A type the folder declares: class, interface, enum, object, record… */
data class TypeNode(
    val id: String,
    val name: String,
    /** "class", "interface", "abstract class", "enum", "object", "record" or "type". */
    val kind: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val language: String,
    /** The names of the types it extends or implements, as written. */
    val supertypes: List<String> = emptyList(),
)

/** A link from a function: a "call" to another indexed function at [line] of the caller's file. */
data class FlowEdge(
    val type: String,
    val from: String,
    val to: String,
    val line: Int,
    /** How sure the link is: "exact" (one function of that name) or "name" (picked among several). */
    val confidence: String,
    /** The call as written, e.g. `repo.save(`. */
    val label: String,
)

/** Lines of one file, from [startLine] to [endLine], with the file's language when known. */
data class LineSpan(val file: String, val startLine: Int, val endLine: Int, val text: String, val language: String?)

/** A member of a type: a function or a field, by its signature. */
data class Member(
    val name: String,
    /** "function" or "field". */
    val kind: String,
    /** "+" public, "-" private, "#" protected, "~" package or internal. */
    val visibility: String,
    val signature: String,
    val line: Int,
    /** The member's function id in the index, for functions. */
    val id: String? = null,
)

/** A type with its members. */
data class ClassInfo(val symbol: TypeNode, val members: List<Member>)

/** Who calls a function: the first sites, and how many more there are. */
data class References(val sites: List<ReferenceSite>, val moreSites: Int)

/** One call of a function: where, by which function, and the line's code. */
data class ReferenceSite(val file: String, val line: Int, val caller: String, val callerId: String, val code: String)

/** A function's parameters and its top-level blocks (the steps of a walkthrough). */
data class Structure(val parameters: List<Parameter>, val blocks: List<Block>)

/** A parameter of a function. */
data class Parameter(val name: String, val type: String?)

/** A block of a function body: "if", "for", "while", "try", "when/switch", "return" or "statement". */
data class Block(val kind: String, val startLine: Int, val endLine: Int, val text: String)

/** The indexed state: [snapshot] names the files' state the index was built from. */
data class WorkspaceStatus(val root: String?, val files: Int, val functions: Int, val snapshot: String?)

/** The workspace refusing a path: outside the folder, excluded or missing. */
class WorkspaceException(message: String) : Exception(message)
