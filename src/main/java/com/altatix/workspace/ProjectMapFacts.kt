package com.altatix.workspace

/**
 * The folder's architecture facts: its [languages] (language → files), [topFolders]
 * (folder → files) and the [roles] of its files (role → files), guessed from their names and folders.
 */
data class ProjectMapFacts(
    val languages: Map<String, Int>,
    val topFolders: Map<String, Int>,
    val roles: Map<String, List<String>>,
    val files: Int,
    val truncated: Boolean,
) {
    /** The role of [path], or null when its name and folders say none. */
    fun role(path: String): String? = roleOf(path)

    /** The facts as text for the model. */
    fun describe(): String = buildString {
        appendLine("$files files${if (truncated) " (the list is cut; there are more)" else ""}.")
        appendLine("Languages: " + languages.entries.joinToString { "${it.key} (${it.value})" }.ifEmpty { "no source files" } + ".")
        appendLine("Top folders: " + topFolders.entries.joinToString { "${it.key}/ (${it.value})" }.ifEmpty { "none" } + ".")
        appendLine("Roles by file names and folders:")
        roles.forEach { (role, paths) ->
            appendLine("- $role (${paths.size}): " + paths.take(SHOWN).joinToString() + if (paths.size > SHOWN) ", …" else "")
        }
    }.trimEnd()

    companion object {
        private const val SHOWN = 8

        /** The rules, in order: the first role whose pattern holds for a path is its role. */
        private val RULES = listOf(
            "test" to Regex("""(^|/)(tests?|__tests__|spec)/|(Tests?|Spec|IT)\.\w+$|(^|/)test_\w+\.py$|_test\.\w+$|\.(test|spec)\.\w+$"""),
            "controller" to Regex("""(?i)(controller|resource|endpoint|handler|router?s?)\.\w+$|(^|/)(controllers?|routes|handlers|api)/"""),
            "service" to Regex("""(?i)(service|usecase|manager)\.\w+$|(^|/)services?/"""),
            "repository" to Regex("""(?i)(repository|repo|dao|store)\.\w+$|(^|/)(repositor(y|ies)|dao|persistence)/"""),
            "model" to Regex("""(?i)(model|entity|dto|schema|record)\.\w+$|(^|/)(models?|entit(y|ies)|domain|dto)/"""),
            "config" to Regex("""(?i)(config|configuration|settings)\.\w+$|(^|/)config/|\.(ya?ml|properties|toml|ini|env)$|(^|/)(package\.json|pom\.xml|build\.gradle(\.kts)?|tsconfig\.json|setup\.py|pyproject\.toml|Dockerfile)$"""),
            "migration" to Regex("""(?i)\.sql$|(^|/)migrations?/"""),
            "view" to Regex("""(?i)\.(jsx|tsx|vue|svelte|html|css|scss)$|(^|/)(components|views|pages|templates|ui)/"""),
            "util" to Regex("""(?i)(util|utils|helper|helpers)\.\w+$|(^|/)(utils?|helpers|common|shared)/"""),
            "entry point" to Regex("""(?i)(^|/)(main|app|application|index|server|__main__)\.\w+$"""),
            "docs" to Regex("""(?i)\.(md|rst|txt)$"""),
        )

        private fun roleOf(path: String) = RULES.firstOrNull { it.second.containsMatchIn(path) }?.first

        /** The facts of [workspace]'s folder, or null when no folder is open. */
        suspend fun of(workspace: WorkspaceManager): ProjectMapFacts? {
            if (workspace.root == null) return null
            val tree = workspace.tree()
            val languages = tree.files.mapNotNull { Languages.of(it)?.takeIf { l -> l in Languages.INDEXED } }
                .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.associate { it.toPair() }
            val folders = tree.files.filter { '/' in it }.groupingBy { it.substringBefore('/') }.eachCount()
                .entries.sortedByDescending { it.value }.associate { it.toPair() }
            val roles = tree.files.mapNotNull { f -> roleOf(f)?.let { it to f } }.groupBy({ it.first }, { it.second })
            return ProjectMapFacts(languages, folders, roles, tree.files.size, tree.truncated)
        }
    }
}
