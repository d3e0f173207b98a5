package com.altatix.workspace.tool

import com.altatix.workspace.WorkspaceManager

/** Resolves what the model names a symbol by to an index id. */
object SymbolRef {
    private val AT_LINE = Regex("""^(.+?):(\d+)(?:-\d+)?$""")

    /**
     * The id of [ref]: a symbol id (also one whose line moved), `path/File.kt:42` (the innermost
     * function, or type, holding that line), `Owner.name` or a bare name. With [methodsOnly] only
     * functions resolve; else a type is preferred. Null when nothing matches.
     */
    fun id(workspace: WorkspaceManager, ref: String, methodsOnly: Boolean): String? {
        val r = ref.trim().trim('`').removeSuffix("()")
        if (r.isEmpty()) return null
        val index = workspace.index
        if (workspace.node(r) != null) return r
        if (!methodsOnly && index.types.any { it.id == r }) return r
        val types = if (methodsOnly) emptyList() else index.types
        AT_LINE.find(r)?.let { m ->
            val file = workspace.relative(m.groupValues[1])
            val line = m.groupValues[2].toInt()
            val type = types.filter { it.file == file && line in it.startLine..it.endLine }.minByOrNull { it.endLine - it.startLine }
            return type?.id ?: index.functionAt(file, line)?.id
        }
        if ('#' in r) {
            val file = r.substringBefore('#')
            val name = r.substringAfter('#').substringBefore('@')
            types.firstOrNull { it.file == file && it.name == name }?.let { return it.id }
            return index.functions.firstOrNull { it.file == file && "${it.owner}.${it.label}" == name }?.id
        }
        val name = r.substringAfterLast('.')
        val owner = r.substringBeforeLast('.', "").substringAfterLast('.')
        types.firstOrNull { it.name == name && owner.isEmpty() }?.let { return it.id }
        val named = index.functions.filter { it.label == name }
        val function = if (owner.isEmpty()) named.firstOrNull()
        else named.firstOrNull { it.owner == owner } ?: named.firstOrNull { it.owner.equals(owner, ignoreCase = true) }
        return function?.id ?: types.firstOrNull { it.name == name }?.id
    }
}
