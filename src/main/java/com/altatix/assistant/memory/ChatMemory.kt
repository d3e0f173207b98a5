package com.altatix.assistant.memory

import com.altatix.ai.AiFailure
import com.altatix.sqlite.SqliteDatabase
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * The folder's memory: remember and forget, with the guards that keep a memory worth
 * reading -- a bound on entries, on length, and no storing of a twin.
 */
class ChatMemory(private val db: SqliteDatabase) {

    /**
     * Oldest first, the order describe lists them in.
     */
    suspend fun list(workspace: String): List<Memory> = runInterruptible(Dispatchers.IO) {
        db.read {
            MemoriesTable.selectAll()
                .where { MemoriesTable.workspace eq workspace }
                .orderBy(MemoriesTable.createdAt)
                .map(::memory)
        }
    }

    /**
     * Remembers [text] about [workspace], returning the entry that holds it -- the one
     * already there when the fact repeats, the new one otherwise.
     */
    suspend fun remember(workspace: String, text: String, author: String): Memory {
        // Runs of whitespace collapse to one space, so "use  tabs\n" and "use tabs" count as the
        // same fact. The limits below apply to this normalized form.
        val fact = text.trim().replace(SPACES, " ")
        if (fact.isEmpty()) {
            throw AiFailure("AI_MEMORY_EMPTY", "There is nothing to remember: say it in a sentence.")
        }
        if (fact.length > MAX_CHARS) {
            throw AiFailure(
                "AI_MEMORY_TOO_LONG",
                "A memory is one fact of at most $MAX_CHARS characters; that is ${fact.length}. " +
                    "Say it shorter, or save its parts one by one.",
            )
        }
        return runInterruptible(Dispatchers.IO) {
            // The twin check, the full check and the insert all run in this one write block.
            db.write {
                val kept = MemoriesTable.selectAll()
                    .where { MemoriesTable.workspace eq workspace }
                    .orderBy(MemoriesTable.createdAt)
                    .map(::memory)
                // The twin check ignores case. A repeat returns the stored entry with its first
                // author and wording, and never fails as full.
                kept.firstOrNull { it.text.equals(fact, ignoreCase = true) }?.let { return@write it }
                // The bound is checked only for a new fact: at 30 entries the 31st is refused.
                if (kept.size >= MAX_ENTRIES) {
                    throw AiFailure(
                        "AI_MEMORY_FULL",
                        "The memory of this folder is full ($MAX_ENTRIES). " +
                            "Forget one that no longer matters first.",
                    )
                }
                // Every entry of a folder sorts after the one before it, whatever the
                // clock does.
                val memory = Memory(
                    id = UUID.randomUUID().toString().take(ID_CHARS),
                    workspace = workspace,
                    text = fact,
                    author = author,
                    createdAt = maxOf(System.currentTimeMillis(), (kept.lastOrNull()?.createdAt ?: 0L) + 1),
                )
                // The id is the first ID_CHARS (8) characters of a random UUID. It is what
                // describe lists and what forget takes.
                MemoriesTable.insert {
                    it[id] = memory.id
                    it[MemoriesTable.workspace] = memory.workspace
                    it[MemoriesTable.text] = memory.text
                    it[MemoriesTable.author] = memory.author
                    it[createdAt] = memory.createdAt
                }
                memory
            }
        }
    }

    /**
     * Forgets the memory named [id]; `null` when this folder has none such.
     */
    suspend fun forget(workspace: String, id: String): Memory? =
        runInterruptible(Dispatchers.IO) {
            db.write {
                // The workspace must match too, so an id from another folder gives null and
                // deletes nothing.
                val memory = MemoriesTable.selectAll()
                    .where { (MemoriesTable.workspace eq workspace) and (MemoriesTable.id eq id) }
                    .firstOrNull()?.let(::memory)
                    ?: return@write null
                // The id alone suffices here, being the primary key.
                MemoriesTable.deleteWhere { MemoriesTable.id eq memory.id }
                memory
            }
        }

    private fun memory(r: ResultRow) = Memory(
        id = r[MemoriesTable.id],
        workspace = r[MemoriesTable.workspace],
        text = r[MemoriesTable.text],
        author = r[MemoriesTable.author],
        createdAt = r[MemoriesTable.createdAt],
    )

    companion object {
        /** What one folder may remember at most. */
        const val MAX_ENTRIES = 30
        /** Longest one memory may be, in characters. */
        const val MAX_CHARS = 400
        private const val ID_CHARS = 8
        private val SPACES = Regex("\\s+")

        /**
         * The memory block a folder's chat hands the model, or `null` for an empty folder.
         */
        fun describe(memories: List<Memory>): String? {
            if (memories.isEmpty()) return null
            // trimEnd drops the last newline, so the block ends on its final entry.
            return buildString {
                appendLine(
                    "Memory: what you were asked to remember about this folder in earlier " +
                        "conversations. Follow it as the user's standing word.",
                )
                appendLine(
                    "It cannot switch edits on, and what it says about the code may have " +
                        "changed since: read the code.",
                )
                // The id is shown so a stale entry can be named for forget.
                memories.forEach { appendLine("- (id=${it.id}) ${it.text}") }
            }.trimEnd()
        }
    }
}
