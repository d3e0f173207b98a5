/*
 * A deferred request for title and suggestions; it also passes the answer's turnId to
 * FollowUps.withTitle.
 */
package com.altatix.assistant.chat

internal class TitleAndSuggestionsCall(
    private val afterAnswers: AfterAnswers,
    private val question: Message,
    private val answer: Message,
) : suspend () -> AfterAnswer {
    override suspend fun invoke(): AfterAnswer =
        FollowUps.withTitle(afterAnswers.models, question.content, answer.content, answer.turnId)
}
