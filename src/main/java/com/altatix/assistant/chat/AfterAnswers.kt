package com.altatix.assistant.chat

import com.altatix.ai.AiModels
import com.altatix.ai.asHousekeeping
import com.altatix.cache.CacheRegistry
import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryPolicy
import com.altatix.client.Json
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runInterruptible

class AfterAnswers(
    internal val models: AiModels,
    private val conversations: ConversationRepository,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private class TitleDue(val question: Message, val answer: Message, val placeholder: String) {
        fun ofLast(all: List<Message>): Boolean {
            val last = all.lastOrNull()
            // True only when the due answer is the newest message and the due question is the
            // newest user message of that answer's turn.
            return last?.id == answer.id && all.lastOrNull { it.role == Message.USER && it.turnId == answer.turnId }?.id == question.id
        }
    }

    private val kept = KeptAnswers<AfterAnswer>(
        scope = scope,
        policy = MemoryPolicy(maxEntries = MAX_KEPT, idleEvictAfter = IDLE),
        encode = { Json.mapper.writeValueAsBytes(it) },
        decode = { Json.mapper.readValue(it, AfterAnswer::class.java) },
    )

    /**
     * The after-answer carry for this conversation's LATEST completed normal answer,
     * kept per answer id: while the title is still due for that answer, the
     * housekeeping call also yields the retitle; otherwise only suggestions are
     * fetched. An interrupted or errored answer gets nothing.
     */
    suspend fun of(conversationId: String): AfterAnswer? {
        // runInterruptible keeps the blocking repository read off the caller's thread and lets
        // cancellation interrupt it.
        val all = runInterruptible(Dispatchers.IO) { conversations.messages(conversationId) }
        val answer = all.lastOrNull()
            ?.takeIf { it.role == Message.ASSISTANT && it.disposition == Disposition.NORMAL }
            ?: return null
        val question = all.lastOrNull { it.role == Message.USER && it.turnId == answer.turnId }
            ?: return null
        return kept.get(conversationId, answer.id, VERSION) {
            val due = titleDue(conversationId, all)
            // A title can be due for the first exchange while a later answer is the newest
            // message; then this call fetches suggestions only.
            if (due != null && due.ofLast(all)) {
                val written = asHousekeeping(TitleAndSuggestionsCall(this@AfterAnswers, question, answer))
                written.title?.let { retitle(conversationId, due, it) }
                written
            } else {
                AfterAnswer(suggestions = asHousekeeping(SuggestionsCall(this@AfterAnswers, question, answer)))
            }
        }
    }

    /**
     * After a completed answer: does nothing unless the title is still due; if the
     * due answer is the latest one, runs the bundled write, else only lands a plain
     * retitle.
     */
    suspend fun answered(conversationId: String, turnId: String) {
        val all = runInterruptible(Dispatchers.IO) { conversations.messages(conversationId) }
        val due = titleDue(conversationId, all) ?: return
        if (due.ofLast(all)) {
            // The result is discarded; the call is made for the retitle it performs and the entry
            // it keeps.
            of(conversationId)
            return
        }
        // The due exchange is no longer the latest, so only a plain title is generated, from the
        // first question and answer.
        Titles.generate(models, due.question.content, due.answer.content, turnId)
            ?.let { retitle(conversationId, due, it) }
    }

    /** Still worth a title: the first question isn't thin, at most four messages, title still the placeholder. */
    private suspend fun titleDue(conversationId: String, all: List<Message>): TitleDue? {
        val question = all.firstOrNull { it.role == Message.USER } ?: return null
        val answer = all.firstOrNull { it.role == Message.ASSISTANT && it.disposition == Disposition.NORMAL } ?: return null
        val placeholder = Titles.fallback(question.content)
        // More than four messages means the conversation has moved past its opening exchange, so
        // no title is attempted.
        if (Titles.thin(question.content) || all.size > 4) return null
        // A title that no longer equals the placeholder was already replaced, so it is left alone.
        return runInterruptible(Dispatchers.IO) { conversations.byId(conversationId) }
            ?.takeIf { it.title == placeholder }
            ?.let { TitleDue(question, answer, placeholder) }
    }

    private suspend fun retitle(conversationId: String, due: TitleDue, title: String) {
        runInterruptible(Dispatchers.IO) { conversations.retitle(conversationId, due.placeholder, title) }
    }

    fun register(registry: CacheRegistry) {
        registry.register("Chat · titles and suggested questions", kept)
    }

    private companion object {
        /**
         * Part of every key, so changing it keeps new entries apart from old ones.
         */
        const val VERSION = "1"
        const val MAX_KEPT = 200L
        val IDLE: Duration = Duration.ofHours(1)
    }
}
