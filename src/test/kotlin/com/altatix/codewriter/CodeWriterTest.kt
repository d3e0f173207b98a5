/*
 * Checks CodeWriter, which edits files under the folder it is given. replace needs the old text to
 * occur exactly once unless its replace-all flag is true. create refuses paths outside the folder
 * and files that already exist. Every refusal is a CodeWriterException whose message is the text
 * asserted here.
 */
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
    fun `the writer refuses text not found, found twice, a path outside, a file that exists, and replaces all when asked`() {
        val file = Files.writeString(dir.resolve("a.kt"), "x = 1\nx = 1\ny = 2\n")
        val writer = CodeWriter(dir)
        // Returns the message of the CodeWriterException that the block must throw, so each
        // refusal is compared as text.
        fun refusal(write: () -> Unit) = assertThrows<CodeWriterException>(write).message
        assertEquals("The text to replace was not found in a.kt.", refusal { writer.replace("a.kt", "z", "w", false, Author.ASSISTANT, "t") })
        // "x = 1" occurs twice in the file, so a single replace is refused with the count.
        assertEquals("The text to replace occurs 2 times in a.kt.", refusal { writer.replace("a.kt", "x = 1", "z", false, Author.ASSISTANT, "t") })
        assertEquals("../b.kt is outside the open folder.", refusal { writer.create("../b.kt", "", Author.ASSISTANT, "t") })
        assertEquals("a.kt exists already.", refusal { writer.create("a.kt", "", Author.ASSISTANT, "t") })
        val all = writer.replace("a.kt", "x = 1\n", "", true, Author.USER, "t")
        assertEquals(Triple(1, listOf("x = 1", "x = 1"), emptyList<String>()), Triple(all.startLine, all.removed, all.inserted))
        assertEquals("y = 2\n", Files.readString(file))
    }
}
