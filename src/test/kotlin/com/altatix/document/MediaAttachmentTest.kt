package com.altatix.document

import com.altatix.client.request.MediaAttachment
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.Base64

class MediaAttachmentTest {
    private fun file(name: String, type: String, bytes: ByteArray = "hi".toByteArray()) =
        MediaAttachment(name, type, Base64.getEncoder().encode(bytes).toString(Charsets.US_ASCII))

    @Test
    fun `problem refuses too many, too large, unreadable types and data that is not base64`() {
        val fine = listOf(file("a.png", "image/png"), file("b.pdf", "application/pdf"), file("c.json", "application/json"), file("d.md", "text/markdown"))
        assertEquals(null, MediaAttachment.problem(fine))
        assertEquals("Attach at most 5 files to one question.", MediaAttachment.problem(fine + fine))
        assertEquals("e.zip is application/zip: attach images (PNG, JPEG, GIF, WebP), PDFs or text files.", MediaAttachment.problem(listOf(file("e.zip", "application/zip"))))
        assertEquals("f.txt could not be read: its data is not base64.", MediaAttachment.problem(listOf(MediaAttachment("f.txt", "text/plain", "not base64!"))))
        assertEquals("g.txt is larger than 10 MB.", MediaAttachment.problem(listOf(file("g.txt", "text/plain", ByteArray(MediaAttachment.MAX_BYTES + 1)))))
    }
}
