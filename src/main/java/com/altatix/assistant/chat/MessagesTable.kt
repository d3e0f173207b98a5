package com.altatix.assistant.chat

import org.jetbrains.exposed.v1.core.Table

/**
 * Message rows, one per chat message. [toolCalls], [widgets], [attachments] and [context] hold JSON;
 * [context] is matched with LIKE on its "agent" and "review" keys.
 */
object MessagesTable : Table("messages") {
    val id = varchar("id", 40)
    val conversationId = varchar("conversation_id", 40).index()
    val turnId = varchar("turn_id", 40)
    val role = varchar("role", 16)
    val content = text("content")
    val disposition = varchar("disposition", 16)
    val toolCalls = text("tool_calls")
    val widgets = text("widgets")
    val attachments = text("attachments").nullable()
    val context = text("context").nullable()
    val model = varchar("model", 200).nullable()
    val snapshot = text("snapshot").nullable()
    val createdAt = long("created_at")

    override val primaryKey = PrimaryKey(id)
}
