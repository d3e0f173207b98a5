/*
 * Answers change reviews by running git in the open folder, on the IO dispatcher. `range` resolves
 * both revisions into a `Range`. `cases` then builds one `Case` per changed file from git's
 * numstat and name-status output, adding untracked files when head is the worktree. `listing`
 * pages those cases, while `case` shows one file's diff with the functions it touches. Those
 * functions come from `detail`, which maps each hunk's removed and added lines to the innermost
 * function at base or head and pairs them by name.
 */
package com.altatix.changes

import com.altatix.client.response.CodeLocation
import com.altatix.git.WORKTREE
import com.altatix.git.git
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path

/**
 * [ChangeManager] with the git program over the open folder ([root], null when none is open): one review case
 * per changed file, named by its path.
 */
class GitChanges(private val root: () -> Path?) : ChangeManager {

    override suspend fun describe(base: String, head: String, caseId: String?, page: Int): CaseText? =
        withContext(Dispatchers.IO) {
            val range = range(base, head) ?: return@withContext null
            val cases = range.cases() ?: return@withContext null
            // A case id must equal a changed file's path exactly; an unknown id gives null, as
            // does an unreadable range.
            if (caseId == null) listing(range, cases, page) else cases.find { it.file == caseId }?.let { case(range, it) }
        }

    override suspend fun describeLines(base: String, head: String, file: String, side: String, startLine: Int, endLine: Int): CaseText? =
        withContext(Dispatchers.IO) {
            val range = range(base, head) ?: return@withContext null
            val atBase = side == "base"
            // Dropping one trailing newline keeps `lines()` from adding an empty last line, so
            // "a\nb\n" gives 2 lines, not 3.
            val lines = range.text(file, atBase)?.removeSuffix("\n")?.lines() ?: return@withContext null
            if (startLine < 1 || startLine > lines.size) return@withContext null
            // The end is clamped into the file: with 40 lines, a selection of 5..999 becomes
            // 5..40, and 5..3 becomes 5..5.
            val end = endLine.coerceIn(startLine, lines.size)
            val around = Hunk.parse(range.diff(file)).filter { it.touches(atBase, startLine, end) }
            val rev = if (atBase) base else head
            CaseText(
                text = buildString {
                    appendLine("$file at ${if (atBase) "base" else "head"} ($rev), lines $startLine-$end selected:")
                    appendLine(numbered(lines, startLine, end))
                    if (around.isEmpty()) append("These lines are unchanged between $base and $head.")
                    else append("The diff around them ($base..$head):\n" + around.joinToString("\n") { it.text })
                },
                title = "$file:$startLine-$end ($side)",
                locations = if (atBase) emptyList() else listOf(CodeLocation(file, startLine, end)),
            )
        }

    private fun range(base: String, head: String): Range? {
        val dir = root()?.toAbsolutePath()?.normalize() ?: return null
        val from = resolve(dir, base) ?: return null
        // WORKTREE passes through unresolved; any other head must resolve to a commit, or the
        // whole range is null.
        val to = if (head == WORKTREE) WORKTREE else resolve(dir, head) ?: return null
        return Range(dir, from, to)
    }

    /**
     * A revision starting with "-" is rejected so git cannot read it as an option; "^{commit}"
     * makes the name resolve only to a commit.
     */
    private fun resolve(dir: Path, rev: String) =
        rev.takeIf { !it.startsWith("-") }?.let { git(dir, "rev-parse", "--verify", "-q", "$it^{commit}")?.trim() }

    private fun listing(range: Range, cases: List<Case>, page: Int): CaseText {
        val name = "${range.base.take(8)}..${range.head.take(8)}"
        if (cases.isEmpty()) return CaseText("Nothing changed in $name.", "No changes in $name")
        // This is ceiling division: 31 cases with PAGE 15 give (31+14)/15 = 3 pages.
        val pages = (cases.size + PAGE - 1) / PAGE
        if (page !in 1..pages) {
            return CaseText("There is no page $page: the ${cases.size} cases of $name fit on $pages page(s).", "No page $page of $name")
        }
        // Page 3 of 31 cases drops 30 and shows the last one.
        val shown = cases.drop((page - 1) * PAGE).take(PAGE)
        val text = buildString {
            appendLine("Review cases of $name: ${cases.size} changed file(s), heaviest first (page $page of $pages).")
            for (case in shown) {
                // Binary cases skip the diff and function lookup; for the others, up to 8 touched
                // function names are listed.
                val touched = if (case.binary) emptyList() else range.detail(case).touched.map { it.first }
                appendLine(
                    "- case_id: ${case.file} — ${case.why}" +
                        if (touched.isEmpty()) "" else "; changes ${touched.take(8).joinToString(", ")}",
                )
            }
            if (page < pages) append("There is a next page: read_change with page=${page + 1}.")
        }
        return CaseText(text.trimEnd(), "${cases.size} changed file(s) in $name")
    }

    private fun case(range: Range, case: Case): CaseText {
        val detail = range.detail(case)
        val diff = detail.diff.lines()
        val text = buildString {
            appendLine("Case ${case.file} in ${range.base.take(8)}..${range.head.take(8)}: ${case.why}.")
            appendLine()
            // The diff is cut at MAX_DIFF lines: a 430-line diff shows 400 lines, then "… (30 more
            // diff lines)".
            appendLine(diff.take(MAX_DIFF).joinToString("\n").trimEnd())
            if (diff.size > MAX_DIFF) appendLine("… (${diff.size - MAX_DIFF} more diff lines)")
            for ((fn, sides) in detail.touched) {
                for ((label, found) in listOf("base" to sides.first, "head" to sides.second)) {
                    appendLine()
                    if (found == null) appendLine("$fn does not exist at $label.")
                    else appendLine("$fn at $label, lines ${found.start}-${found.end}:\n" + numbered(found.lines, found.fn.start, found.fn.end))
                }
            }
        }
        // Locations come only from functions found at head, so a function deleted at head adds
        // none.
        val locations = detail.touched.mapNotNull { it.second.second }.map { CodeLocation(case.file, it.start, it.end, it.fn.name) }
        return CaseText(text.trimEnd(), "${case.file}: ${case.why}", locations)
    }

    /** One changed file of a range, with its lines [added] and [removed]. */
    private class Case(val file: String, val status: String, val added: Int, val removed: Int, val binary: Boolean) {
        /**
         * For example, "modified, +3 −1 lines".
         */
        val why get() = if (binary) "$status binary file" else "$status, +$added −$removed lines"
    }

    /** A function found at one revision, with that revision's lines. */
    private class Found(val fn: Fn, val lines: List<String>) {
        val start get() = fn.start
        val end get() = fn.end
    }

    /** A case's diff and the functions it touches, by name, at base and at head. */
    private class Detail(val diff: String, val touched: List<Pair<String, Pair<Found?, Found?>>>)

    /** [base] (a commit) .. [head] (a commit or WORKTREE) in the folder [dir]. */
    private class Range(val dir: Path, val base: String, val head: String) {
        /**
         * With WORKTREE, git is given only base, so its diff compares base against the files on
         * disk.
         */
        private val revs = if (head == WORKTREE) arrayOf(base) else arrayOf(base, head)
        private val untracked by lazy {
            // Untracked files (minus those standard excludes ignore) matter only against the
            // worktree; the lazy value runs git once per Range.
            if (head != WORKTREE) emptySet() else git(dir, "ls-files", "--others", "--exclude-standard").orEmpty().lines().filter { it.isNotBlank() }.toSet()
        }

        fun cases(): List<Case>? {
            val counts = git(dir, "diff", "--numstat", "--no-renames", "--relative", *revs) ?: return null
            val status = git(dir, "diff", "--name-status", "--no-renames", "--relative", *revs) ?: return null
            // Each name-status line is "M\tpath"; with no renames there is one path per line,
            // mapped to its status letter.
            val kinds = status.lines().filter { '\t' in it }.associate { it.substringAfter('\t') to it.substringBefore('\t') }
            // Numstat lines are "added\tremoved\tpath"; binary files show "-" for both counts,
            // which become 0 with the binary flag set.
            val tracked = counts.lines().filter { it.count { c -> c == '\t' } >= 2 }.map {
                val (a, r, file) = it.split('\t', limit = 3)
                val kind = when (kinds[file]) { "A" -> "added"; "D" -> "deleted"; else -> "modified" }
                Case(file, kind, a.toIntOrNull() ?: 0, r.toIntOrNull() ?: 0, a == "-")
            }
            val new = untracked.map { file ->
                val text = text(file, false).orEmpty()
                // An untracked file counts each of its lines as added, and it is treated as binary
                // if it holds a NUL character.
                Case(file, "added", text.removeSuffix("\n").lines().size, 0, '\u0000' in text)
            }
            // Heaviest first by added plus removed lines, with ties ordered by path so pages stay
            // stable.
            return (tracked + new).sortedWith(compareByDescending<Case> { it.added + it.removed }.thenBy { it.file })
        }

        /** The file at base or at head, or null when it is not there. */
        fun text(file: String, atBase: Boolean): String? {
            // The "./" prefix makes git read the path relative to dir, matching the --relative
            // diff paths.
            if (atBase || head != WORKTREE) return git(dir, "show", "${if (atBase) base else head}:./$file")
            val path = dir.resolve(file).normalize()
            // A worktree path that normalizes to outside dir, or is not a regular file, reads as
            // absent.
            return if (path.startsWith(dir) && Files.isRegularFile(path)) Files.readAllBytes(path).toString(Charsets.UTF_8) else null
        }

        fun diff(file: String): String {
            if (file in untracked) {
                val lines = text(file, false).orEmpty().removeSuffix("\n").lines()
                // An untracked file gets a made-up whole-file addition, e.g. a 3-line file gives
                // "@@ -0,0 +1,3 @@" and three "+" lines.
                return "--- /dev/null\n+++ b/$file\n@@ -0,0 +1,${lines.size} @@\n" + lines.joinToString("\n") { "+$it" }
            }
            return git(dir, "diff", "--no-color", "--no-ext-diff", "--no-renames", "--relative", *revs, "--", file).orEmpty()
        }

        fun detail(case: Case): Detail {
            val diff = diff(case.file)
            // A file absent at one side yields no lines, and so no functions there.
            val old = text(case.file, true)?.lines().orEmpty()
            val new = text(case.file, false)?.lines().orEmpty()
            val oldFns = Functions.of(case.file, old)
            val newFns = Functions.of(case.file, new)
            val hunks = Hunk.parse(diff)
            // Removed lines are looked up at base and added lines at head; names are deduplicated
            // in first-seen order.
            val names = (hunks.flatMap { it.removed }.mapNotNull { Functions.at(oldFns, it)?.name } +
                hunks.flatMap { it.added }.mapNotNull { Functions.at(newFns, it)?.name }).distinct()
            // Pairing uses the first function of that name at each side, so a renamed function
            // appears as two entries, each missing at one side.
            val touched = names.map { name ->
                name to Pair(oldFns.find { it.name == name }?.let { Found(it, old) }, newFns.find { it.name == name }?.let { Found(it, new) })
            }
            return Detail(diff, touched)
        }
    }

    private companion object {
        const val PAGE = 15
        const val MAX_DIFF = 400
        const val MAX_FN = 150

        /** Lines [from]..[to] (1-based) with their numbers, at most [MAX_FN] of them. */
        fun numbered(lines: List<String>, from: Int, to: Int): String {
            val last = minOf(to, lines.size, from + MAX_FN - 1)
            // Line numbers are padded to 5 columns so the code stays aligned.
            val shown = (from..last).joinToString("\n") { "${it.toString().padStart(5)}  ${lines[it - 1]}" }
            return if (last < to) "$shown\n… (${to - last} more lines)" else shown
        }
    }
}
