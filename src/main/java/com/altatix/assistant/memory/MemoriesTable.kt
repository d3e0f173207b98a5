package com.altatix.assistant.memory

import org.jetbrains.exposed.v1.core.Table

/**
 * What the assistant remembers about a folder.
 */
internal object MemoriesTable : Table("memories") {
    /**
     * ChatMemory writes 8-character ids; 40 leaves room.
     */
    val id = varchar("id", 40)
    val workspace = varchar("workspace", 1024).index()
    val text = text("text")
    /** Who asked for it: `user` or `assistant`. */
    val author = varchar("author", 12)
    /**
     * Epoch milliseconds, rising strictly within one workspace.
     */
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
