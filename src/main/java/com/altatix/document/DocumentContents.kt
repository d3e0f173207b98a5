package com.altatix.document

import com.altatix.client.request.MediaAttachment
import dev.langchain4j.data.message.Content
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.TextContent
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import java.io.IOException

/** Reads the text of document attachments: text files as UTF-8, PDFs with PDFBox. */
class DefaultDocumentReader {
    /** The text of [attachment], or null when it is not a document or cannot be read. */
    fun text(attachment: MediaAttachment): String? {
        val bytes = attachment.bytes() ?: return null
        return when (attachment.kind()) {
            "text" -> bytes.toString(Charsets.UTF_8)
            "pdf" -> try {
                Loader.loadPDF(bytes).use { PDFTextStripper().getText(it) }
            } catch (_: IOException) {
                null
            }
            else -> null
        }
    }
}

/**
 * The message parts that follow a question's text: images as images, documents as their text. For a coding
 * CLI (`cli`), which takes text only, an image is named in a note instead.
 */
class DocumentContents(private val reader: DefaultDocumentReader) {
    fun contents(attachments: List<MediaAttachment>, cli: Boolean): List<Content> =
        attachments.flatMap { a ->
            if (a.kind() == "image") {
                if (cli) listOf(TextContent.from("[Attached image ${a.name} (${a.mimeType}): images cannot be shown to this model.]"))
                else listOf(TextContent.from("[Attached image ${a.name}]"), ImageContent.from(a.data.filterNot { it.isWhitespace() }, a.mimeType))
            } else {
                val text = reader.text(a)
                    ?.let { if (it.length > MAX_CHARS) it.take(MAX_CHARS) + "\n… (cut at $MAX_CHARS characters)" else it }
                listOf(TextContent.from(text?.let { "[Attached file ${a.name}]\n$it" } ?: "[Attached file ${a.name} could not be read.]"))
            }
        }

    private companion object {
        const val MAX_CHARS = 100_000
    }
}
