package com.altatix.codewriter

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CodeWriterTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `replace changes exactly the lines it says, once or all`() {
        Files.writeString(dir.resolve("a.kt"), "fun a() = 1\nfun b() = 2\nfun c() = 2\n")
        val writer = CodeWriter(dir)
        val edit = writer.replace("a.kt", "fun b() = 2\n", "fun b() = 3\nfun bb() = 4\n", false, Author.ASSISTANT, "t1")
        assertEquals(listOf(2, 1L), listOf(edit.startLine, edit.version))
        assertEquals(listOf("fun b() = 2") to listOf("fun b() = 3", "fun bb() = 4"), edit.removed to edit.inserted)
        val all = writer.replace("a.kt", "= 1", "= 0", true, Author.USER, "t2")
        assertEquals(listOf(1, 2L), listOf(all.startLine, all.version))
        val both = writer.replace("a.kt", " = ", " == ", true, Author.USER, "t3")
        assertEquals(listOf(1, 4), listOf(both.startLine, both.removed.size))
        assertEquals("fun a() == 0\nfun b() == 3\nfun bb() == 4\nfun c() == 2\n", Files.readString(dir.resolve("a.kt")))
    }

    @Test
    fun `the writer refuses text not found, found twice, a path outside, a file that exists`() {
        Files.writeString(dir.resolve("a.kt"), "x = 1\nx = 1\n")
        val writer = CodeWriter(dir)
        fun refusal(write: () -> Unit) = assertThrows<CodeWriterException>(write).message
        assertEquals("The text to replace was not found in a.kt.", refusal { writer.replace("a.kt", "y", "z", false, Author.ASSISTANT, "t") })
        assertEquals("The text to replace occurs 2 times in a.kt.", refusal { writer.replace("a.kt", "x = 1", "z", false, Author.ASSISTANT, "t") })
        assertEquals("../b.kt is outside the open folder.", refusal { writer.create("../b.kt", "", Author.ASSISTANT, "t") })
        assertEquals("/etc/hosts is outside the open folder.", refusal { writer.replace("/etc/hosts", "a", "b", false, Author.ASSISTANT, "t") })
        assertEquals("a.kt exists already.", refusal { writer.create("a.kt", "", Author.ASSISTANT, "t") })
        assertEquals("x = 1\nx = 1\n", Files.readString(dir.resolve("a.kt")))
    }
}
