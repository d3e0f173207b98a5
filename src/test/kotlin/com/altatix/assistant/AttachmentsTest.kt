package com.altatix.assistant

import com.altatix.TestStack
import com.altatix.ai.AiFailure
import com.altatix.client.request.ChatRequest
import com.altatix.client.request.MediaAttachment
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.UserMessage
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

class AttachmentsTest {
    private val stack = TestStack()

    @AfterEach
    fun close() = stack.close()

    private fun attached(name: String, type: String, write: (ByteArrayOutputStream) -> Unit) =
        MediaAttachment(name, type, Base64.getEncoder().encodeToString(ByteArrayOutputStream().also(write).toByteArray()))

    private val png = attached("dot.png", "image/png") { ImageIO.write(BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", it) }
    private val pdf = attached("invoice.pdf", "application/pdf") { out ->
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, page).use {
                it.beginText()
                it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                it.newLineAtOffset(50f, 700f)
                it.showText("Invoice total 42")
                it.endText()
            }
            doc.save(out)
        }
    }
    private val text = attached("notes.txt", "text/plain") { it.write("Remember the tax".toByteArray()) }

    private suspend fun ask(request: ChatRequest): String {
        val turn = stack.manager.ask(request)
        val id = stack.manager.follow(turn, 0).toList().first().second.conversation!!.id
        stack.until { stack.manager.activeTurns == 0 }
        return id
    }

    private fun question() = stack.sent.last().messages().filterIsInstance<UserMessage>().first { m -> m.contents().any { it is ImageContent } }

    @Test
    fun `an image, a PDF and a text file reach the model, are stored with the question and replayed`() = runBlocking {
        val id = ask(ChatRequest("What do these say?", attachments = listOf(png, pdf, text)))
        val parts = question().contents()
        assertEquals(png.data, parts.filterIsInstance<ImageContent>().single().image().base64Data())
        val texts = parts.filterIsInstance<TextContent>().joinToString("\n") { it.text() }
        assertTrue(texts.contains("What do these say?") && texts.contains("Invoice total 42") && texts.contains("[Attached file notes.txt]\nRemember the tax"), texts)
        assertEquals(listOf(png, pdf, text), stack.manager.conversation(id)!!.messages.first { it.role == "user" }.attachments)

        ask(ChatRequest("And the total?", id))
        assertTrue(question().contents().filterIsInstance<TextContent>().any { "Invoice total 42" in it.text() })
    }

    @Test
    fun `a question of only attachments is asked for them, and a bad attachment is refused`() = runBlocking {
        val id = ask(ChatRequest("", attachments = listOf(text)))
        assertEquals("Please examine the attached media.", stack.manager.conversation(id)!!.messages.first { it.role == "user" }.content)
        val bad = MediaAttachment("a.zip", "application/zip", "AAAA")
        assertEquals("AI_BAD_ATTACHMENT", assertThrows<AiFailure> { runBlocking { stack.manager.ask(ChatRequest("x", attachments = listOf(bad))) } }.code)
    }
}
