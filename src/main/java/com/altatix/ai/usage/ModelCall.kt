package com.altatix.ai.usage

import java.time.Instant

/**
 * One model call as recorded: when it ended ([at]), what it was for, who made it, its tokens,
 * cost (null when the model has no price), latency and outcome, and what was [sent].
 */
data class ModelCall(
    val at: Instant,
    val purpose: String,
    val provider: String,
    /** "provider/model". */
    val model: String,
    val thinking: String?,
    val agent: String,
    val turnId: String?,
    /** The agent-loop round; null for calls outside a loop (housekeeping). */
    val round: Int?,
    val inputTokens: Long,
    val outputTokens: Long,
    val cachedTokens: Long,
    val costUsd: Double?,
    val latencyMs: Long,
    val ok: Boolean,
    val failure: String?,
    val failureLog: String?,
    val sent: Sent,
)

/** What one call sent: token estimates of its instructions, history and tools, the tool count, and its size in characters. */
data class Sent(
    val instructions: Long = 0,
    val history: Long = 0,
    val tools: Long = 0,
    val toolCount: Int = 0,
    val total: Long = 0,
)
