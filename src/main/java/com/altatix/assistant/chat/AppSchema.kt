/*
 * Declares version 1 of the app's SQLite schema in the "app" subdirectory, with conversation,
 * message, memory and model-call tables.
 */
package com.altatix.assistant.chat

import com.altatix.ai.usage.ModelCallsTable
import com.altatix.assistant.memory.MemoriesTable
import com.altatix.sqlite.SqliteDatabase

object AppSchema {
    val schema =
        SqliteDatabase.Schema(
            version = 1,
            tables = listOf(ConversationsTable, MessagesTable, MemoriesTable, ModelCallsTable),
            subdirectory = "app",
        )
}
