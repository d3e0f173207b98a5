/*
 * Summarises an open folder from its file list. It counts the indexed languages and the top-level
 * folders, most frequent first, and groups files by role, taking the first path pattern that
 * matches each file. `of` builds the counts first and then fills in the roles through `copy`,
 * because `role` is an instance method. `describe` turns the result into the text the model reads,
 * listing at most eight paths per role.
 */
package com.altatix.workspace

/** The folder's architecture facts: [languages] and [topFolders] with their file counts, and the files of each role. */
data class ProjectMapFacts(val languages: Map<String, Int>, val topFolders: Map<String, Int>, val roles: Map<String, List<String>>, val files: Int) {
    /** The role of [path] by its name and folders, or null. */
    fun role(path: String): String? = RULES.firstOrNull { it.second.containsMatchIn(path) }?.first

    /** The facts as text for the model. */
    fun describe(): String =
        "$files files.\nLanguages: ${languages.entries.joinToString { "${it.key} (${it.value})" }}.\n" +
            "Top folders: ${topFolders.entries.joinToString { "${it.key}/ (${it.value})" }}.\nRoles by file names and folders:\n" +
            roles.entries.joinToString("\n") { (role, paths) -> "- $role (${paths.size}): ${paths.take(8).joinToString()}${if (paths.size > 8) ", …" else ""}" }

    companion object {
        /**
         * The order matters, since `role` takes the first match.
         * "controllers/UserControllerTest.kt" is a test, not a controller, because the test rule
         * comes first. Only the test rule is case-sensitive.
         */
        private val RULES = listOf(
            "test" to """(^|/)(tests?|__tests__|spec)/|(Tests?|Spec)\.\w+$|(^|/)test_\w+\.py$|[._](test|spec)\.\w+$""",
            "controller" to """(?i)(controller|resource|endpoint|handler|router?)\.\w+$|(^|/)(controllers?|routes|handlers|api)/""",
            "service" to """(?i)(service|usecase|manager)\.\w+$|(^|/)services?/""",
            "repository" to """(?i)(repository|repo|dao|store)\.\w+$|(^|/)(repositor(y|ies)|dao)/""",
            "model" to """(?i)(model|entity|dto|schema)\.\w+$|(^|/)(models?|entit(y|ies)|domain|dto)/""",
            "config" to """(?i)(config|configuration|settings)\.\w+$|(^|/)config/|\.(ya?ml|properties|toml|ini)$|(^|/)(package\.json|pom\.xml|build\.gradle(\.kts)?|Dockerfile)$""",
            "migration" to """(?i)\.sql$|(^|/)migrations?/""",
            "view" to """(?i)\.(jsx|tsx|vue|html|css)$|(^|/)(components|views|pages|templates)/""",
            "util" to """(?i)(utils?|helpers?)\.\w+$|(^|/)(utils?|helpers|common)/""",
            "entry point" to """(?i)(^|/)(main|app|application|index|server)\.\w+$""",
            "docs" to """(?i)\.(md|rst|txt)$""",
        ).map { it.first to Regex(it.second) }

        /** The facts of [workspace]'s folder, or null when no folder is open. */
        suspend fun of(workspace: WorkspaceManager): ProjectMapFacts? {
            if (workspace.root == null) return null
            // The tree stops at its file bound, so every count covers only the listed files.
            val files = workspace.tree().files
            // `associate` keeps the sorted order, so `describe` prints the largest counts first.
            fun counts(keys: List<String>) = keys.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.associate { it.toPair() }
            // Only files inside a folder count toward the top folders, and only languages in the
            // index count toward the languages.
            val facts = ProjectMapFacts(
                counts(files.mapNotNull { Languages.of(it)?.takeIf { l -> l in Languages.INDEXED } }),
                counts(files.filter { '/' in it }.map { it.substringBefore('/') }), emptyMap(), files.size,
            )
            // A role appears only when a file has it; its files keep the tree's order.
            return facts.copy(roles = files.mapNotNull { f -> facts.role(f)?.let { it to f } }.groupBy({ it.first }, { it.second }))
        }
    }
}
