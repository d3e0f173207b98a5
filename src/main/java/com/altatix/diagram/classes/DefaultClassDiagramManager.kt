/*
 * Builds a class diagram for a folder or around one focus type. It picks candidate types, reads up
 * to MAX_FILES of their files and blanks nested types out of each type's lines. ClassRules then
 * collects the relations, up to MAX_TYPES types are kept by how many relations touch them, and
 * patterns are found among those. It returns null when no folder is open or the focus names no
 * type.
 */
package com.altatix.diagram.classes

import com.altatix.client.response.ClassDiagram
import com.altatix.client.response.ClassDiagramClass
import com.altatix.client.response.ClassDiagramMember
import com.altatix.client.response.ClassDiagramRelation
import com.altatix.workspace.TypeNode
import com.altatix.workspace.WorkspaceManager

/**
 * Draws class diagrams from the workspace index and the types' text, reading at most [MAX_FILES] files and
 * drawing at most [MAX_TYPES] types, the most connected first.
 */
class DefaultClassDiagramManager(private val workspace: WorkspaceManager) : ClassDiagramManager {

    override suspend fun diagram(path: String, focus: String?): ClassDiagram? {
        if (workspace.root == null) return null
        val index = workspace.index
        val scope = path.trim('/')
        // focus matches an id first, then a simple name; an unknown focus makes diagram return
        // null.
        val center = focus?.let { f -> index.types.firstOrNull { it.id == f } ?: index.types.firstOrNull { it.name == f } ?: return null }
        fun inScope(t: TypeNode) = scope.isEmpty() || t.file == scope || t.file.startsWith("$scope/")

        // With a focus every indexed type is a candidate, so its relations can leave the scope;
        // without one, only types under the scope folder are.
        val candidates = if (center == null) index.types.filter(::inScope) else index.types
        // The focus file goes first so the MAX_FILES cut never drops it.
        val order = candidates.map { it.file }.distinct().let { fs -> if (center == null) fs else listOf(center.file) + (fs - center.file) }
        val texts = order.take(MAX_FILES).associateWith { workspace.file(it).decodeToString().lines() }
        // Same-named types all resolve to the first one indexed, so relations to the others land
        // on it.
        val known = index.types.groupBy { it.name }.mapValues { it.value.first() }
        val bodies = candidates.filter { it.file in texts }.associate { it.id to own(it, texts.getValue(it.file), index.types) }
        val relations = candidates.filter { it.id in bodies }.flatMap { t -> ClassRules.relations(t, bodies.getValue(t.id), known) }

        val byId = index.types.associateBy { it.id }
        val ids = if (center == null) {
            // Without a focus, relation targets are drawn too, even outside the scope; inScope
            // then flags them.
            candidates.filter { it.file in texts }.map { it.id } + relations.map { it.to }
        } else {
            // With a focus only types directly related to it are drawn.
            listOf(center.id) + relations.filter { it.from == center.id || it.to == center.id }.flatMap { listOf(it.from, it.to) }
        }.distinct()
        val degree = relations.flatMap { listOf(it.from, it.to) }.groupingBy { it }.eachCount()
        // The focus sorts first, then the types touched by the most relations, so the MAX_TYPES
        // cut keeps the most connected.
        val drawn = ids.sortedWith(compareByDescending<String> { it == center?.id }.thenByDescending { degree[it] ?: 0 })
            .take(MAX_TYPES).mapNotNull { byId[it] }
        val drawnIds = drawn.map { it.id }.toSet()
        val shown = relations.filter { it.from in drawnIds && it.to in drawnIds }
        val infos = drawn.associate { it.id to workspace.classInfo(it.id)?.members.orEmpty() }

        return ClassDiagram(
            scope = scope,
            focus = center?.id,
            classes = drawn.map { t ->
                ClassDiagramClass(t.id, t.name, t.kind, t.file, t.startLine, !inScope(t),
                    infos.getValue(t.id).take(MAX_MEMBERS).map { ClassDiagramMember(it.visibility, it.signature) })
            },
            relations = shown,
            patterns = ClassRules.patterns(drawn, shown, infos.mapValues { e -> bodies[e.key]?.joinToString("\n") ?: e.value.joinToString("\n") { it.signature } }),
            omitted = ids.size - drawn.size,
            skippedFiles = (order.size - MAX_FILES).coerceAtLeast(0),
        )
    }

    /** The lines of [type] in its file, with the lines of types nested in it blanked. */
    private fun own(type: TypeNode, file: List<String>, all: List<TypeNode>): List<String> {
        val nested = all.filter { it.file == type.file && it.id != type.id && it.startLine > type.startLine && it.endLine <= type.endLine }
        // Lines are 1-based and endLine is clamped to the file; nested types' lines become empty,
        // keeping the count but hiding their names and braces from ClassRules.
        return (type.startLine..minOf(type.endLine, file.size)).map { n -> if (nested.any { n in it.startLine..it.endLine }) "" else file[n - 1] }
    }

    private companion object {
        const val MAX_FILES = 150
        const val MAX_TYPES = 40
        const val MAX_MEMBERS = 30
    }
}
