/*
 * A deferred follow-up request; invoking it sends both messages' contents and the shared models to
 * FollowUps.suggest.
 */
package com.altatix.assistant.chat

internal class SuggestionsCall(
    private val afterAnswers: AfterAnswers,
    private val question: Message,
    private val answer: Message,
) : suspend () -> List<String> {
    override suspend fun invoke(): List<String> =
        FollowUps.suggest(afterAnswers.models, question.content, answer.content)
}
