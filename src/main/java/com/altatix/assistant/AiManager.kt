package com.altatix.assistant

import com.altatix.client.request.ChatRequest
import com.altatix.client.request.ReviewContextRequest
import com.altatix.client.response.AgentTurnsResponse
import com.altatix.client.response.AiModelListResponse
import com.altatix.client.response.AiStatusResponse
import com.altatix.client.response.ChatAgentResponse
import com.altatix.client.response.ChatEvent
import com.altatix.client.response.ConversationDetailResponse
import com.altatix.client.response.ConversationResponse
import com.altatix.client.response.FailedCallResponse
import com.altatix.client.response.FollowUpsResponse
import com.altatix.client.response.LocalModelsResponse
import com.altatix.client.response.MemoryResponse
import com.altatix.client.response.UsageResponse

import kotlinx.coroutines.flow.Flow

/**
 * The application-tier AI service: status, keys and preferences, conversations,
 * turns, usage and memory.
 */
interface AiManager {
    /** What is answering. */
    suspend fun status(): AiStatusResponse

    /** Save an API key and, optionally, the model for [provider]. */
    suspend fun saveKey(apiKey: String, model: String?, provider: String = "gemini"): AiStatusResponse

    /** Save the engine preferences; the key is not part of them. */
    suspend fun savePreferences(model: String?, thinking: String?, provider: String? = null, endpoint: String? = null): AiStatusResponse

    /** The models served at a local [endpoint]. */
    suspend fun localModels(endpoint: String?): LocalModelsResponse

    /** The models the user may switch the engine to. */
    suspend fun models(provider: String): AiModelListResponse

    /** Forget the saved key. */
    suspend fun removeKey(): AiStatusResponse

    /**
     * Lists every conversation as summaries; [conversation] fetches the detail of one.
     */
    suspend fun conversations(): List<ConversationResponse>

    /**
     * Nullable, so callers must handle an id that yields no detail.
     */
    suspend fun conversation(id: String): ConversationDetailResponse?

    suspend fun deleteConversation(id: String)

    /**
     * Suspends until a String result comes back; a turn's live events arrive through [follow], and
     * [stop] ends an in-flight turn.
     */
    suspend fun ask(request: ChatRequest): String

    /**
     * An in-flight turn's remaining events, each paired with its offset in the
     * turn. [after] skips the events the caller already has.
     */
    fun follow(turnId: String, after: Int?): Flow<Pair<Int, ChatEvent>>

    /** Stops an in-flight turn. */
    fun stop(turnId: String)

    /** Whether this instance can [follow] the given turn. */
    fun canFollow(turnId: String): Boolean

    /** The follow-ups to offer, or null while none are to be shown. */
    suspend fun followUps(conversationId: String): FollowUpsResponse?

    /** The follow-up questions for a review context. */
    suspend fun reviewQuestions(context: ReviewContextRequest): FollowUpsResponse?

    suspend fun usage(days: Int): UsageResponse

    /**
     * Failed calls of one [agent] over a window of [days].
     */
    suspend fun usageFailures(agent: String, days: Int): List<FailedCallResponse>

    /**
     * [costliest] switches which of the [agent]'s turns come back over [days].
     */
    suspend fun usageTurns(agent: String, days: Int, costliest: Boolean): AgentTurnsResponse

    /**
     * [id] may be null; the result is still non-null.
     */
    suspend fun agent(id: String?): ChatAgentResponse

    /**
     * Stores [text] and returns the saved memory.
     */
    suspend fun remember(text: String): MemoryResponse

    /**
     * Returns nothing, so callers cannot tell whether a memory with [id] existed.
     */
    suspend fun forget(id: String)
}
