package com.altatix.assistant.chat

import com.altatix.client.Json
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.ChatContextResponse
import com.altatix.client.response.ToolCallResponse
import com.altatix.client.response.WidgetResponse
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.greater
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.core.like
import org.jetbrains.exposed.v1.core.lessEq
import org.jetbrains.exposed.v1.core.notInList
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import tools.jackson.core.type.TypeReference

/**
 * Conversation and message persistence. Writes go through
 * [SqliteDatabase.write], reads through [SqliteDatabase.read].
 */
class ConversationRepository(private val db: SqliteDatabase) {

    fun create(conversation: Conversation) = db.write {
        ConversationsTable.insert {
            it[id] = conversation.id
            it[workspace] = conversation.workspace
            it[title] = conversation.title
            it[summary] = conversation.summary
            it[summaryThrough] = conversation.summaryThrough
            it[createdAt] = conversation.createdAt
            it[updatedAt] = conversation.updatedAt
        }
    }

    fun byId(id: String): Conversation? = db.read {
        ConversationsTable
            .selectAll()
            .where { ConversationsTable.id eq id }
            .firstOrNull()
            ?.let(::conversation)
    }

    /**
     * Every conversation in [workspace], most recently updated first, at most
     * [limit]. Conversations holding a message tagged with one of
     * [STUDIO_AGENTS] are excluded.
     */
    fun list(workspace: String, limit: Int = 100): List<Conversation> = db.read {
        val conversationIds =
            ConversationsTable
                .selectAll()
                .where { ConversationsTable.workspace eq workspace }
                .map { it[ConversationsTable.id] }

        val studioConversationIds =
            if (conversationIds.isEmpty()) {
                // With no conversations in the workspace, the message query is skipped.
                emptySet()
            } else {
                MessagesTable
                    .selectAll()
                    .where {
                        (MessagesTable.conversationId inList conversationIds) and
                                // This matches the literal text "agent":"<id>" with no whitespace
                                // around the colon. reduce needs a non-empty STUDIO_AGENTS.
                                STUDIO_AGENTS
                                    .map { agent -> MessagesTable.context like "%\"agent\":\"$agent\"%" }
                                    .reduce<Op<Boolean>, Op<Boolean>> { a, b -> a or b }
                    }.map { it[MessagesTable.conversationId] }
                    .toSet()
            }

        // The agent filter runs before the limit, so hidden conversations never take up slots in
        // [limit].
        ConversationsTable
            .selectAll()
            .where {
                (ConversationsTable.workspace eq workspace) and
                        (ConversationsTable.id notInList studioConversationIds)
            }
            .orderBy(ConversationsTable.updatedAt, SortOrder.DESC)
            .limit(limit)
            .map(::conversation)
    }

    /** Bump updatedAt so the session surfaces at the top of the list. */
    fun touch(id: String) = db.write {
        ConversationsTable.update({ ConversationsTable.id eq id }) {
            // Wall-clock milliseconds. An unknown id updates zero rows without error.
            it[updatedAt] = System.currentTimeMillis()
        }
    }

    /**
     * Rename a session only while its title still equals [expected].
     * Returns whether a row was updated.
     */
    fun retitle(
        id: String,
        expected: String,
        title: String,
    ): Boolean = db.write {
        // The title check makes the rename conditional. A session renamed since [expected] was
        // read, or a missing id, updates nothing and returns false.
        ConversationsTable.update({
            (ConversationsTable.id eq id) and (ConversationsTable.title eq expected)
        }) {
            it[ConversationsTable.title] = title
        } > 0
    }

    /**
     * Persist a session summary as a compare-and-swap. [from] is the checkpoint
     * this summary was built on; the update applies only if the stored
     * [through][ConversationsTable.summaryThrough] still equals it, otherwise it
     * matches no row and returns false. [covers] is the number of messages the
     * summary was built over; the save is also refused (returns false) if the
     * covered range no longer holds exactly that many messages.
     */
    fun saveSummary(
        id: String,
        summary: String,
        through: Long,
        from: Long?,
        covers: Int,
    ): Boolean = db.write {
        // A null [from] means no summary has been saved yet. In that case the match is on a NULL
        // summaryThrough, not on equality.
        val onFrom =
            if (from == null) {
                ConversationsTable.summaryThrough.isNull()
            } else {
                ConversationsTable.summaryThrough eq from
            }

        // the messages this summary will stand for: everything up to the new
        // checkpoint, starting just past the old one when there was one.
        val upToCheckpoint =
            (MessagesTable.conversationId eq id) and (MessagesTable.createdAt lessEq through)
        val coveredRange =
            MessagesTable
                .selectAll()
                .where {
                    if (from == null) {
                        upToCheckpoint
                    } else {
                        // The old checkpoint is exclusive and the new one inclusive. With
                        // from=1000 and through=5000, messages at 1000, 1500, 3000 and 5000 count
                        // as 3, so covers must be 3.
                        upToCheckpoint and (MessagesTable.createdAt greater from)
                    }
                }.count()
        // The count and the update run in one write transaction. A message added or removed in the
        // range between building the summary and saving it makes the counts differ, and nothing is
        // stored.
        if (coveredRange != covers.toLong()) {
            return@write false
        }

        // If another summary already moved summaryThrough past [from], this matches no row and
        // returns false.
        ConversationsTable.update({ (ConversationsTable.id eq id) and onFrom }) {
            it[ConversationsTable.summary] = summary
            it[summaryThrough] = through
        } > 0
    }

    /** Delete a conversation and all of its messages. */
    fun delete(id: String) = db.write {
        // Both deletes share one write transaction. Messages go first so none is left without its
        // conversation.
        MessagesTable.deleteWhere { MessagesTable.conversationId eq id }
        ConversationsTable.deleteWhere { ConversationsTable.id eq id }
    }

    /**
     * Insert [message] unless one with its id is already persisted. The lookup
     * and the insert run in one write transaction.
     *
     * Returns the row that is now persisted — [message], or the one that was
     * already there.
     */
    fun insertOnce(message: Message): Message =
        db.write {
            val existing =
                MessagesTable
                    .selectAll()
                    .where { MessagesTable.id eq message.id }
                    .firstOrNull()
            // The stored row wins. Fields of [message] that differ from it are discarded, not
            // merged.
            if (existing != null) {
                message(existing)
            } else {
                MessagesTable.insert {
                    it[id] = message.id
                    it[conversationId] = message.conversationId
                    it[turnId] = message.turnId
                    it[role] = message.role
                    it[content] = message.content
                    it[disposition] = message.disposition
                    // toolCalls and widgets are always written as JSON, even when empty. message()
                    // parses them without a null check.
                    it[toolCalls] = Json.write(message.toolCalls)
                    it[widgets] = Json.write(message.widgets)
                    // An empty attachment list is stored as NULL. message() reads NULL back as an
                    // empty list, so the round trip is unchanged.
                    it[attachments] = message.attachments.takeIf { list -> list.isNotEmpty() }?.let { list -> Json.write(list) }
                    it[context] = message.context?.let(Json::write)
                    it[model] = message.model
                    it[snapshot] = message.snapshot
                    it[createdAt] = message.createdAt
                }
                message
            }
        }

    fun messages(conversationId: String): List<Message> = db.read {
        MessagesTable
            .selectAll()
            .where { MessagesTable.conversationId eq conversationId }
            .orderBy(MessagesTable.createdAt)
            .map(::message)
    }

    /**
     * Every persisted message in [workspace] from a conversation that holds a
     * review-mode exchange.
     *
     * Two-step: first find the workspace's conversations carrying the review
     * marker in the context column, then read every message of those
     * conversations. Ordered by createdAt.
     */
    fun reviewMessages(workspace: String): List<Message> = db.read {
        val conversationIds =
            ConversationsTable
                .selectAll()
                .where { ConversationsTable.workspace eq workspace }
                .map { it[ConversationsTable.id] }
        // Both early returns skip an inList query over an empty list.
        if (conversationIds.isEmpty()) return@read emptyList()

        val reviewedConversations =
            MessagesTable
                .selectAll()
                .where {
                    (MessagesTable.conversationId inList conversationIds) and
                        (MessagesTable.context.like("%\"review\":{%"))
                }.map { it[MessagesTable.conversationId] }
                .distinct()
        if (reviewedConversations.isEmpty()) return@read emptyList()

        MessagesTable
            .selectAll()
            .where { MessagesTable.conversationId inList reviewedConversations }
            .orderBy(MessagesTable.createdAt)
            .map(::message)
    }

    /** createdAt of the newest message — the summarization checkpoint. */
    fun latest(conversationId: String): Long? = db.read {
        // Null when the conversation has no messages. Callers pass that on as the null checkpoint.
        MessagesTable
            .select(MessagesTable.createdAt)
            .where { MessagesTable.conversationId eq conversationId }
            .orderBy(MessagesTable.createdAt, SortOrder.DESC)
            .limit(1)
            .firstOrNull()
            ?.get(MessagesTable.createdAt)
    }

    /** Messages strictly after [through], or all of them when it is null, oldest first. */
    fun after(
        conversationId: String,
        through: Long?,
    ): List<Message> = db.read {
        val base = MessagesTable.conversationId eq conversationId
        MessagesTable
            .selectAll()
            .where {
                // Strictly greater, as in saveSummary. A message stamped exactly at the checkpoint
                // belongs to the summary, not to what follows it.
                if (through == null) base else base and (MessagesTable.createdAt greater through)
            }.orderBy(MessagesTable.createdAt)
            .map(::message)
    }

    private fun conversation(r: ResultRow) =
        Conversation(
            id = r[ConversationsTable.id],
            workspace = r[ConversationsTable.workspace],
            title = r[ConversationsTable.title],
            summary = r[ConversationsTable.summary],
            summaryThrough = r[ConversationsTable.summaryThrough],
            createdAt = r[ConversationsTable.createdAt],
            updatedAt = r[ConversationsTable.updatedAt],
        )

    private fun message(r: ResultRow) =
        Message(
            id = r[MessagesTable.id],
            conversationId = r[MessagesTable.conversationId],
            turnId = r[MessagesTable.turnId],
            role = r[MessagesTable.role],
            content = r[MessagesTable.content],
            disposition = r[MessagesTable.disposition],
            toolCalls = Json.mapper.readValue(r[MessagesTable.toolCalls], TOOL_CALLS),
            widgets = Json.mapper.readValue(r[MessagesTable.widgets], WIDGETS),
            attachments = r[MessagesTable.attachments]?.let { Json.mapper.readValue(it, Array<MediaAttachment>::class.java).toList() } ?: emptyList(),
            context = r[MessagesTable.context]?.let { Json.mapper.readValue(it, ChatContextResponse::class.java) },
            model = r[MessagesTable.model],
            snapshot = r[MessagesTable.snapshot],
            createdAt = r[MessagesTable.createdAt],
        )

    private companion object {
        // TypeReference keeps the element type of the list, so Jackson builds ToolCallResponse
        // items rather than maps.
        val TOOL_CALLS = object : TypeReference<List<ToolCallResponse>>() {}
        val WIDGETS = object : TypeReference<List<WidgetResponse>>() {}

        /** Agents whose conversations are hidden from the sessions list,
         *  matched on the context JSON tag ("agent":"<id>"). */
        val STUDIO_AGENTS = listOf("demo", "manim", "stress", "requirements", "linter")
    }
}
