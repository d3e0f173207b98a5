package com.altatix.client.request

import java.util.Base64

/** A file attached to a question: its [name], [mimeType] and contents as base64 [data]. */
data class MediaAttachment(
    val name: String,
    val mimeType: String,
    val data: String,
) {
    /** "image", "pdf" or "text", or null for a type that cannot be read. */
    fun kind(): String? = mimeType.lowercase().let {
        when {
            it in IMAGES -> "image"
            it == "application/pdf" -> "pdf"
            it.startsWith("text/") || it in TEXTS -> "text"
            else -> null
        }
    }

    /** The decoded contents, or null when [data] is not base64. */
    fun bytes(): ByteArray? = try {
        Base64.getDecoder().decode(data.filterNot { it.isWhitespace() })
    } catch (_: IllegalArgumentException) {
        null
    }

    companion object {
        const val MAX_COUNT = 5
        const val MAX_BYTES = 10 * 1024 * 1024
        private val IMAGES = setOf("image/png", "image/jpeg", "image/gif", "image/webp")
        private val TEXTS = setOf(
            "application/json", "application/xml", "application/javascript", "application/x-yaml",
            "application/yaml", "application/sql", "application/x-sh", "application/toml",
        )

        /** What is wrong with [attachments], or null when they can all be read. */
        fun problem(attachments: List<MediaAttachment>): String? {
            if (attachments.size > MAX_COUNT) return "Attach at most $MAX_COUNT files to one question."
            for (a in attachments) {
                if (a.kind() == null) {
                    return "${a.name} is ${a.mimeType}: attach images (PNG, JPEG, GIF, WebP), PDFs or text files."
                }
                if (a.data.length > MAX_BYTES / 3 * 4 + 4) return "${a.name} is larger than ${MAX_BYTES / 1024 / 1024} MB."
                val bytes = a.bytes() ?: return "${a.name} could not be read: its data is not base64."
                if (bytes.size > MAX_BYTES) return "${a.name} is larger than ${MAX_BYTES / 1024 / 1024} MB."
            }
            return null
        }
    }
}
