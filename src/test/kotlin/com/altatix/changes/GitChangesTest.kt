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
import org.junit.jupiter.api.Assertions.assertFalse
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

    /** Two commits, then `add` changed on disk and an untracked file. */
    private fun repo(): Path {
        git("init", "-q")
        write("src/Calc.kt", calc)
        write("README.md", "calc\n")
        commit("one")
        write("src/Calc.kt", calc.replace("a - b", "b - a"))
        commit("two")
        write("src/Calc.kt", calc.replace("a - b", "b - a").replace("return a + b", "val sum = a + b\n    return sum"))
        write("notes.txt", "to do\n")
        return dir
    }

    @Test
    fun `read_change lists the cases, reads one, and says when a page is past the end`() = runBlocking {
        val root = repo()
        val tool = ReadChangeTool(GitChanges { root }, GitCli { root })
        val list = tool.call(args("{}"), context).text
        assertTrue(list.contains("case_id: src/Calc.kt — modified, +2 −1 lines; changes add"), list)
        assertTrue(list.indexOf("src/Calc.kt") < list.indexOf("notes.txt"), list)
        val case = tool.call(args("""{"case_id":"src/Calc.kt"}"""), context)
        assertTrue(case.text.contains("-    return a + b\n+    val sum = a + b"), case.text)
        assertTrue(case.text.contains("add at base, lines 3-5:") && case.text.contains("add at head, lines 3-6:"), case.text)
        assertTrue(case.text.contains("    5      return sum"), case.text)
        assertEquals(listOf("src/Calc.kt:3-6"), case.locations.map { "${it.file}:${it.startLine}-${it.endLine}" })
        assertTrue(tool.call(args("""{"page":3}"""), context).text.startsWith("There is no page 3"))
        assertThrows<ToolFailure> { runBlocking { tool.call(args("""{"case_id":"nope.kt"}"""), context) } }
    }

    @Test
    fun `read_change in a folder outside Git is refused`() {
        val tool = ReadChangeTool(GitChanges { dir }, GitCli { dir })
        val e = assertThrows<ToolFailure> { runBlocking { tool.call(args("{}"), context) } }
        assertTrue(e.message!!.contains("not in a Git repository"))
    }

    @Test
    fun `the suggested range is the worktree, else the last commit, else none`() = runBlocking {
        val git = GitCli { dir }
        git("init", "-q")
        write("a.txt", "1\n")
        commit("one")
        assertEquals(GitInfo(true), git.info())
        write("a.txt", "2\n")
        assertEquals(GitInfo(true, rev("HEAD"), "WORKTREE"), git.info())
        commit("two")
        assertEquals(GitInfo(true, rev("HEAD^"), rev("HEAD")), git.info())
    }

    @Test
    fun `cases are paged heaviest first`() = runBlocking {
        git("init", "-q")
        write("base.txt", "x\n")
        commit("one")
        (1..17).forEach { write("f$it.txt", "line\n".repeat(it)) }
        commit("two")
        val changes = GitChanges { dir }
        val first = changes.describe("HEAD^", "HEAD", null)!!.text
        assertTrue(first.lines()[1].startsWith("- case_id: f17.txt"), first)
        assertTrue(first.endsWith("read_change with page=2."), first)
        val second = changes.describe("HEAD^", "HEAD", null, 2)!!.text
        assertEquals(listOf("f2.txt", "f1.txt"), second.lines().drop(1).map { it.substringAfter("case_id: ").substringBefore(" ") })
        assertEquals(null, changes.describe("nope", "HEAD", null))
    }

    @Test
    fun `selected lines come with the diff around them`() = runBlocking {
        val root = repo()
        val changes = GitChanges { root }
        val head = rev("HEAD")
        val changed = changes.describeLines(head, "WORKTREE", "src/Calc.kt", "head", 4, 5)!!
        assertTrue(changed.text.contains("    4      val sum = a + b") && changed.text.contains("+    return sum"), changed.text)
        val base = changes.describeLines(head, "WORKTREE", "src/Calc.kt", "base", 8, 8)!!.text
        assertTrue(base.contains("    8      b - a") && base.endsWith("unchanged between $head and WORKTREE."), base)
        assertEquals(null, changes.describeLines(head, "WORKTREE", "src/Calc.kt", "head", 40, 41))
    }

    @Test
    fun `functions are found by braces, expression bodies and indentation`() {
        val kotlin = Functions.of("A.kt", calc.lines())
        assertEquals(listOf(Fn("add", 3, 5), Fn("sub", 7, 8)), kotlin)
        val java = "class A {\n  public int f(String s) {\n    if (s.equals(\"}\")) { return 1; }\n    return g(s);\n  }\n  abstract void h();\n}"
        assertEquals(listOf(Fn("f", 2, 5)), Functions.of("A.java", java.lines()))
        val python = "class A:\n    def f(self):\n        x = 1\n\n        return x\n\ndef g():\n    pass\n"
        assertEquals(listOf(Fn("f", 2, 5), Fn("g", 7, 8)), Functions.of("a.py", python.lines()))
        assertEquals(Fn("f", 2, 5), Functions.at(Functions.of("a.py", python.lines()), 3))
    }

    private val context = ToolContext("t", "c", ActiveSkills(emptySet(), emptySet()), false, "conv", ActiveTools(emptySet()))

    private fun args(json: String) = Json.mapper.readTree(json)

    private fun write(file: String, text: String) {
        dir.resolve(file).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) }
    }

    private fun commit(message: String) {
        git("add", "-A")
        git("-c", "user.name=T", "-c", "user.email=t@t", "commit", "-q", "-m", message)
    }

    private fun rev(name: String) = git("rev-parse", name).trim()

    private fun git(vararg args: String): String {
        val p = ProcessBuilder(listOf("git") + args).directory(dir.toFile()).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
        check(p.waitFor() == 0) { out }
        return out
    }
}
