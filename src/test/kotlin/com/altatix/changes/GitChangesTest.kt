/*
 * Checks GitChanges, GitCli and the read_change tool against real Git repositories built in a
 * JUnit temp folder through the git command line. read_change lists changed files as cases, pages
 * them heaviest first, and shows one case's diff with the enclosing functions. The file also
 * covers line windows, the range GitCli.info suggests, and Functions, which finds function spans
 * in Kotlin, Java and Python text. repo() leaves one committed file modified and one new untracked
 * file in the worktree.
 */
package com.altatix.changes

import com.altatix.assistant.tool.ReadChangeTool
import com.altatix.chatagent.ActiveSkills
import com.altatix.chatagent.ActiveTools
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.client.Json
import com.altatix.git.GitCli
import com.altatix.git.GitInfo
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class GitChangesTest {
    @TempDir
    lateinit var dir: Path
    private val calc = "package a\n\nfun add(a: Int, b: Int): Int {\n    return a + b\n}\n\nfun sub(a: Int, b: Int) =\n    a - b\n"
    /**
     * Both take a lambda for the repository folder, so they read dir only when they run.
     */
    private val tool by lazy { ReadChangeTool(GitChanges { dir }, GitCli { dir }) }
    private val context = ToolContext("t", "c", ActiveSkills(emptySet(), emptySet()), false, "conv", ActiveTools(emptySet()))
    /**
     * Parses the JSON arguments and runs the tool to completion on the calling thread.
     */
    private fun read(json: String) = runBlocking { tool.call(Json.mapper.readTree(json), context) }

    private fun repo() {
        git("init", "-q")
        write("src/Calc.kt", calc)
        commit()
        write("src/Calc.kt", calc.replace("return a + b", "val sum = a + b\n    return sum"))
        write("notes.txt", "to do\n")
    }

    @Test
    fun `read_change is refused outside Git, lists the cases, reads one, and says when a page is past the end`() {
        // Before git init the folder is not a repository, so the tool throws ToolFailure instead
        // of listing.
        assertTrue(assertThrows<ToolFailure> { read("{}") }.message!!.contains("not in a Git repository"))
        repo()
        val list = read("{}").text
        // Each case names its path, status and line counts, plus the functions it touches
        // ("changes add").
        assertTrue(list.contains("case_id: src/Calc.kt — modified, +2 −1 lines; changes add\n- case_id: notes.txt — added"), list)
        val case = read("""{"case_id":"src/Calc.kt"}""")
        listOf("-    return a + b\n+    val sum = a + b", "add at base, lines 3-5:", "add at head, lines 3-6:\n", "    5      return sum")
            .forEach { assertTrue(case.text.contains(it), case.text) }
        // The case cites add's head span 3-6 as its one location.
        assertEquals(listOf("src/Calc.kt:3-6"), case.locations.map { "${it.file}:${it.startLine}-${it.endLine}" })
        // Two cases fit on one page, so page 3 gets an explanatory text rather than an exception.
        assertTrue(read("""{"page":3}""").text.startsWith("There is no page 3"))
        // A case_id that is not among the changes throws ToolFailure.
        assertThrows<ToolFailure> { read("""{"case_id":"a.kt"}""") }
        // A file holding these bytes is listed as an added binary file rather than diffed.
        Files.write(dir.resolve("logo.png"), byteArrayOf(-119, 80, 78, 71, 0, -1, 10))
        assertTrue(read("{}").text.contains("case_id: logo.png — added binary file"))
    }

    @Test
    fun `the suggested range is the worktree, else the last commit, else none`() = runBlocking {
        git("init", "-q")
        write("a.txt", "1\n")
        commit()
        val git = GitCli { dir }
        // One commit and a clean worktree give no range; an edit gives HEAD..WORKTREE; a second
        // commit gives HEAD^..HEAD.
        assertEquals(GitInfo(true), git.info())
        write("a.txt", "2\n")
        assertEquals(GitInfo(true, rev("HEAD"), "WORKTREE"), git.info())
        commit()
        assertEquals(GitInfo(true, rev("HEAD^"), rev("HEAD")), git.info())
    }

    @Test
    fun `cases are paged heaviest first`() = runBlocking {
        git("init", "-q")
        write("base.txt", "x\n")
        commit()
        (1..17).forEach { write("f$it.txt", "line\n".repeat(it)) }
        commit()
        val changes = GitChanges { dir }
        val first = changes.describe("HEAD^", "HEAD", null)!!.text
        assertTrue(first.lines()[1].startsWith("- case_id: f17.txt") && first.endsWith("read_change with page=2."), first)
        // Page 2 holds only f2 and f1, so 15 of the 17 cases fit on a page.
        val second = changes.describe("HEAD^", "HEAD", null, 2)!!.text.lines().drop(1)
        assertEquals(listOf("f2.txt", "f1.txt"), second.map { it.substringAfter("case_id: ").substringBefore(" ") })
    }

    @Test
    fun `selected lines come with the diff around them`() {
        repo()
        val head = rev("HEAD")
        // describeLines takes base and head revisions, a file, a side ("head" or "base") and an
        // inclusive line range.
        fun lines(side: String, start: Int, end: Int) = runBlocking { GitChanges { dir }.describeLines(head, "WORKTREE", "src/Calc.kt", side, start, end)!!.text }
        val changed = lines("head", 4, 5)
        assertTrue(changed.contains("    4      val sum = a + b") && changed.contains("+    return sum"), changed)
        val base = lines("base", 8, 8)
        assertTrue(base.contains("    8      a - b") && base.endsWith("unchanged between $head and WORKTREE."), base)
    }

    @Test
    fun `functions of a revision are found by the index rules, by braces, expression bodies and indentation`() {
        assertEquals(listOf(Fn("add", 3, 5), Fn("sub", 7, 8)), Functions.of("A.kt", calc.lines()))
        val java = "class A {\n  int f(String s) {\n    if (s.equals(\"}\")) { g(); }\n  }\n  abstract void h();\n}"
        // The "}" inside the string literal does not close f early, and the abstract h ends on its
        // own line.
        assertEquals(listOf(Fn("f", 2, 4), Fn("h", 5, 5)), Functions.of("A.java", java.lines()))
        val python = "class A:\n    def f(self):\n        x = 1\n\n        return x\n\ndef g():\n    pass\n"
        assertEquals(listOf(Fn("f", 2, 5), Fn("g", 7, 8)), Functions.of("a.py", python.lines()))
    }

    private fun write(file: String, text: String) =
        Files.writeString(dir.resolve(file).also { Files.createDirectories(it.parent) }, text)

    private fun commit() {
        git("add", "-A")
        // The identity is passed with -c so the commit works without any global Git configuration.
        git("-c", "user.name=T", "-c", "user.email=t@t", "commit", "-q", "-m", "c")
    }

    private fun rev(name: String) = git("rev-parse", name).trim()

    private fun git(vararg args: String): String {
        val p = ProcessBuilder(listOf("git") + args).directory(dir.toFile()).redirectErrorStream(true).start()
        // The output is read before waitFor so a full pipe cannot block the process; a non-zero
        // exit fails with that output as the message.
        return p.inputStream.readBytes().toString(Charsets.UTF_8).also { check(p.waitFor() == 0) { it } }
    }
}
