/*
 * Sends questions with attachments through the TestStack manager and checks what the model
 * received, what the conversation stored and what a follow-up replays. The attachments are built
 * in memory: a PNG whose bytes are only its name, a one-page PDF drawn with PDFBox, and a text
 * file. A last test calls MediaAttachment.problem directly on lists that are too long, too large,
 * of the wrong type or not Base64.
 */
package com.altatix.assistant

import com.altatix.TestStack
import com.altatix.ai.AiFailure
import com.altatix.client.request.ChatRequest
import com.altatix.client.request.MediaAttachment
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.UserMessage
import kotlinx.coroutines.flow.first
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
import java.io.ByteArrayOutputStream
import java.util.Base64

class AttachmentsTest {
    private val stack = TestStack()

    @AfterEach
    fun close() = stack.close()

    /**
     * The write callback fills a byte stream whose bytes become the Base64 data; by default those
     * bytes are the file name, so notes.txt is expected to reach the model as "[Attached file
     * notes.txt]\nnotes.txt".
     */
    private fun file(name: String, type: String, write: (ByteArrayOutputStream) -> Unit = { it.write(name.toByteArray()) }) =
        MediaAttachment(name, type, Base64.getEncoder().encodeToString(ByteArrayOutputStream().also(write).toByteArray()))

    private val png = file("dot.png", "image/png")
    /**
     * The page text "Invoice total 42" is later expected among the text contents sent to the
     * model, so the PDF must be read for its text, not passed as bytes.
     */
    private val pdf = file("invoice.pdf", "application/pdf") { out ->
        PDDocument().use { doc ->
            PDPageContentStream(doc, PDPage().also { doc.addPage(it) }).use {
                it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f); it.showText("Invoice total 42"); it.endText()
            }
            doc.save(out)
        }
    }
    private val text = file("notes.txt", "text/plain")

    /**
     * Takes the conversation id from the first event of the turn, then waits until no turn is
     * active, so stack.sent holds the finished request.
     */
    private suspend fun ask(request: ChatRequest) = stack.manager.run {
        follow(ask(request), 0).first().second.conversation!!.id.also { stack.until { activeTurns == 0 } }
    }

    private suspend fun stored(id: String) = stack.manager.conversation(id)!!.messages.first { it.role == "user" }

    /**
     * Picks, in the latest request, the first user message that carries an image; in the follow-up
     * this is the replayed earlier question.
     */
    private fun question() = stack.sent.last().messages().filterIsInstance<UserMessage>().first { m -> m.contents().any { it is ImageContent } }.contents()

    @Test
    fun `an image, a PDF and a text file reach the model, are stored with the question and replayed`() = runBlocking {
        val id = ask(ChatRequest("What do these say?", attachments = listOf(png, pdf, text)))
        assertEquals(png.data, question().filterIsInstance<ImageContent>().single().image().base64Data())
        val texts = question().filterIsInstance<TextContent>().joinToString("\n") { it.text() }
        assertTrue(texts.contains("What do these say?") && texts.contains("Invoice total 42") && texts.contains("[Attached file notes.txt]\nnotes.txt"), texts)
        assertEquals(listOf(png, pdf, text), stored(id).attachments)
        // The follow-up has no attachments of its own, so the invoice text can only come from the
        // stored first question.
        ask(ChatRequest("And the total?", id))
        assertTrue(question().any { it is TextContent && "Invoice total 42" in it.text() })
    }

    @Test
    fun `a question of only attachments is asked for them, and a bad attachment is refused`() = runBlocking {
        // A question with empty text and only attachments is stored with a default prompt.
        assertEquals("Please examine the attached media.", stored(ask(ChatRequest("", attachments = listOf(text)))).content)
        val bad = ChatRequest("x", attachments = listOf(file("a.zip", "application/zip")))
        // The failure comes from ask itself, before any turn starts.
        assertEquals("AI_BAD_ATTACHMENT", assertThrows<AiFailure> { runBlocking { stack.manager.ask(bad) } }.code)
    }

    @Test
    fun `problem refuses too many, too large, unreadable types and data that is not base64`() {
        val fine = listOf(png, pdf, file("b.json", "application/json"))
        assertEquals(null, MediaAttachment.problem(fine))
        // Six attachments exceed the limit of five.
        assertEquals("Attach at most 5 files to one question.", MediaAttachment.problem(fine + fine))
        assertTrue(MediaAttachment.problem(listOf(file("e.zip", "application/zip")))!!.startsWith("e.zip is application/zip: attach images"))
        assertEquals("f.txt could not be read: its data is not base64.", MediaAttachment.problem(listOf(MediaAttachment("f.txt", "text/plain", "not base64!"))))
        // MAX_BYTES + 1 zero bytes is just over the limit the message calls 10 MB.
        val big = file("g.txt", "text/plain") { it.write(ByteArray(MediaAttachment.MAX_BYTES + 1)) }
        assertEquals("g.txt is larger than 10 MB.", MediaAttachment.problem(listOf(big)))
    }
}
