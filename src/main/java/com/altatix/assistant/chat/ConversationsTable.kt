package com.altatix.assistant.chat

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * Conversation rows the assistant saves, one row per conversation. [summary] carries a condensed block of a long
 * conversation's older turns. [summaryThrough] is the last message it covers.
 */
object ConversationsTable : Table("conversations") {
    /**
     * Ids longer than 40 characters do not fit this column.
     */
    val id = varchar("id", 40)
    /**
     * Indexed, so finding a workspace's conversations does not scan every row.
     */
    val workspace = varchar("workspace", 1024).index()
    val title = varchar("title", 200)
    val summary = text("summary").nullable()
    val summaryThrough = long("summary_through").nullable()
    val createdAt = long("created_at")
    val updatedAt = long("updated_at")

    override val primaryKey = PrimaryKey(id)
}
