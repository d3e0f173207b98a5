package com.altatix.workspace.tool

/**
 * One folder of the tree: how many [files] lie under it, its [subfolders] (name → files under it)
 * and its own files' names ([own]).
 */
data class FolderOutline(val folder: String, val files: Int, val subfolders: Map<String, Int>, val own: List<String>) {
    companion object {
        /** The outline of [folder] ('' for the root) from the tree's [files], or null when none lies under it. */
        fun of(folder: String, files: List<String>): FolderOutline? {
            val prefix = folder.trim('/').let { if (it.isEmpty()) "" else "$it/" }
            val under = files.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
            if (under.isEmpty()) return null
            val (nested, own) = under.partition { '/' in it }
            val subfolders = nested.groupingBy { it.substringBefore('/') }.eachCount().toSortedMap()
            return FolderOutline(prefix.trimEnd('/'), under.size, subfolders, own.sorted())
        }
    }
}
