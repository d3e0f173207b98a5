package com.altatix.client.response

/** An agent's turns: [total] of them, the shown ones in [turns]. */
data class AgentTurnsResponse(val agent: String, val total: Int, val turns: List<AgentTurnResponse>)

/** One turn of an agent and its model rounds. */
data class AgentTurnResponse(
    val turnId: String,
    val startedAt: String,
    val inputTokens: Long,
    val cachedTokens: Long,
    val outputTokens: Long,
    val costUsd: Double?,
    val wallMs: Long,
    val modelMs: Long,
    val failedRounds: Int,
    val rounds: List<AgentRoundResponse>,
)

/** One model call of a turn, with the estimated tokens of its instructions, history and tools. */
data class AgentRoundResponse(
    val round: Int?,
    val purpose: String,
    val at: String,
    val provider: String,
    val model: String,
    val reasoningEffort: String?,
    val inputTokens: Long,
    val cachedTokens: Long,
    val outputTokens: Long,
    val latencyMs: Long,
    val instructionsTokens: Long,
    val historyTokens: Long,
    val toolsTokens: Long,
    val tools: Int,
    val providerCountedInputTokens: Long?,
    val ok: Boolean,
    val failureKind: String?,
)
