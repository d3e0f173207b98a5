package com.altatix.assistant.chat

/**
 * The discussion threads on a diff: every conversation whose first anchored
 * question names this diff's base and head, oldest first, each thread carrying
 * its summary and the number of questions that summary covers.
 */
internal class ReviewThreads(private val conversations: ConversationRepository) {

    fun of(workspace: String, base: String, head: String): List<ReviewThread> {
        val messages = conversations.reviewMessages(workspace)
        val byConversation = messages.groupBy { it.conversationId }

        return byConversation
            .mapNotNull { (id, rows) ->
                val anchor = rows.firstOrNull { it.role == Message.USER && it.context?.review != null }
                    ?.context?.review
                    ?: return@mapNotNull null
                if (anchor.base != base || anchor.head != head) return@mapNotNull null

                // A question with no answer yet is still a thread. A failed attempt
                // is not an answer, so it reads as one without.
                val questions = rows.filter { it.role == Message.USER }
                val replies = questions.map { question ->
                    val reply = rows.lastOrNull {
                        it.role == Message.ASSISTANT &&
                            it.turnId == question.turnId &&
                            it.disposition == Disposition.NORMAL
                    }
                    ReviewExchange(question = question.content, answer = reply?.content)
                }
                val conversation = conversations.byId(id)
                // A summary counts only with a through point, so without one `summarized` is 0.
                // With three questions and the point at the second one's time, it is 2.
                val through = conversation?.summaryThrough
                val summary = conversation?.summary?.takeIf { through != null }
                // The folded exchanges are the questions the summary covers.
                val folded = if (summary == null) 0
                else questions.count { it.createdAt <= through!! }

                ReviewThread(
                    conversationId = id,
                    base = anchor.base,
                    head = anchor.head,
                    file = anchor.file,
                    side = anchor.side,
                    startLine = anchor.startLine,
                    endLine = anchor.endLine,
                    caseId = anchor.caseId,
                    exchanges = replies,
                    summary = summary,
                    summarized = folded,
                )
            }
            // Oldest thread first, by the first message of its conversation.
            .sortedBy { messages.first { m -> m.conversationId == it.conversationId }.createdAt }
    }
}
