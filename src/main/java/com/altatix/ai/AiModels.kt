package com.altatix.ai

import com.altatix.ai.session.SessionStep
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/**
 * The gateway to the configured provider. Every call is recorded by the usage recorder under its
 * purpose, with the agent and turn of [com.altatix.ai.usage.asAgent] when set.
 */
interface AiModels {
    /** The effective settings. */
    val settings: AiSettings

    /** What is answering, and whether each provider is ready. */
    fun status(): AiStatus

    /** A view whose settings use the model and thinking level of [choice]. */
    fun choosing(choice: ModelChoice): AiModels

    /** One call, recorded under [purpose] and [turnId]. */
    suspend fun chat(purpose: String, request: ChatRequest, turnId: String? = null): ChatResponse

    /**
     * One round of an agent loop: the text is streamed to [onText] as it arrives, a coding CLI's
     * steps to [onStep]; the call is recorded with its [round].
     */
    suspend fun stream(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
        round: Int,
        onText: (String) -> Unit,
        onStep: (SessionStep) -> Unit = {},
    ): ChatResponse
}
