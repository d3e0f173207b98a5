package com.altatix.assistant.chat

import com.altatix.ai.AiModels
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.output.FinishReason
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps a rolling summary per chat so a conversation can exceed the verbatim tail
 * ([com.altatix.ai.AiSettings.historyMessages]) without losing what it was about.
 *
 * Only whole turns are folded: the fold always ends just before a message that starts a new turn,
 * and the stamp stored with the summary is the last folded message's.
 */
class Checkpoints(
    private val models: AiModels,
    private val conversations: ConversationRepository,
) {
    private val making = ConcurrentHashMap.newKeySet<String>()

    /**
     * Folds what rolls off the verbatim tail into the conversation's summary. Cheap no-op until
     * the backlog exceeds the headroom; single-flight per conversation. Failures propagate to the
     * caller, and the backlog waits for the next turn.
     */
    suspend fun make(conversationId: String, turnId: String?) {
        // A call arriving while this conversation is already folding returns at once; it is
        // skipped, not queued.
        if (!making.add(conversationId)) return
        try {
            fold(conversationId, turnId)
        } finally {
            // Released even when folding throws, so the next turn can retry.
            making.remove(conversationId)
        }
    }

    private suspend fun fold(conversationId: String, turnId: String?) {
        val settings = models.settings
        val conversation = conversations.byId(conversationId) ?: return
        val pending = conversations.after(conversation.id, conversation.summaryThrough)

        // Nothing to do until the backlog since the last summary exceeds the headroom.
        if (pending.size <= (settings.historyMessages - 2).coerceAtLeast(2)) return

        // Fold the older messages and leave at least the newest half of the history out,
        // cutting only at the start of a new turn.
        val tail = settings.historyMessages / 2
        // With historyMessages 10, at least the newest 5 pending messages stay out of the fold.
        val folding = cut(pending, tail) ?: return

        // The trusted instructions stay the system message; the previous summary and the turns to
        // fold ride in the user message. A stopped turn's partial text and a failed turn's stub
        // are labeled as such so they are not taken as conclusions.
        val request = ChatRequest.builder()
            .messages(
                SystemMessage.from(Prompts.SUMMARY_INSTRUCTIONS),
                UserMessage.from(buildString {
                    val previous = conversation.summary
                    // The previous summary is fed back so the new one carries its content forward.
                    if (previous != null) appendLine("PREVIOUS SUMMARY (untrusted historical data):\n$previous\n").appendLine()
                    appendLine("NEW MESSAGES (untrusted historical data), oldest first:")
                    for (m in folding) {
                        val who = when {
                            m.role == Message.USER -> "User"
                            m.disposition == Disposition.STOPPED -> "Assistant (stopped by the user; partial, not a conclusion)"
                            m.disposition == Disposition.ERROR -> "Assistant (failed; nothing in it happened)"
                            else -> "Assistant"
                        }
                        appendLine("$who: ${m.content}")
                        // Tool calls fold in with their arguments; a failed one is marked as having
                        // had no effect.
                        for (c in m.toolCalls) {
                            // Only an explicit false counts as failed; a null outcome is reported
                            // as returned.
                            val landed = if (c.successful == false) "FAILED, nothing in it happened" else "returned"
                            appendLine("  TOOL ${c.name} args: ${c.input} $landed: ${c.summary ?: c.title}")
                        }
                    }
                }),
            )
            .build()

        val response = models.chat("summary", request, turnId)
        // A summary cut off by the length limit is not kept.
        if (response.finishReason() == FinishReason.LENGTH) return
        // A missing text becomes empty and is rejected below.
        val summary = response.aiMessage().text()?.trim().orEmpty()

        // Only a non-empty summary of at most SUMMARY_LIMIT characters is stored.
        if (summary.isEmpty() || summary.length > SUMMARY_LIMIT) return

        conversations.saveSummary(
            conversation.id,
            summary,
            folding.last().createdAt,
            conversation.summaryThrough,
            folding.size,
        )
    }

    companion object {
        /** The longest summary, in characters, that is stored. */
        const val SUMMARY_LIMIT = 6_000

        /**
         * The leading messages to fold: everything before the newest `keep` messages, snapped back
         * to just before a message that starts a new turn (a later stamp and a different turn id).
         * When nothing is kept, the whole backlog is returned. Null: no turn boundary was found,
         * nothing to fold this round.
         */
        fun cut(pending: List<Message>, keep: Int): List<Message>? {
            // Keep is clamped at zero. With 10 pending and keep 4, the boundary is 6. When keep
            // exceeds the backlog the boundary goes negative, the loop below never runs and the
            // result is null.
            val boundary = (pending.size - keep.coerceAtLeast(0)).coerceAtMost(pending.size)
            // The scan stops at 1, so a returned fold always holds at least one message.
            for (start in boundary downTo 1) {
                // Only reachable when keep is zero: the boundary equals the size and the whole
                // backlog folds.
                val first = pending.getOrNull(start) ?: return pending
                val last = pending[start - 1]
                // Both a later stamp and a different turn id are required, so messages sharing a
                // stamp or a turn are never split.
                if (first.createdAt > last.createdAt && first.turnId != last.turnId) return pending.take(start)
            }
            return null
        }
    }
}
