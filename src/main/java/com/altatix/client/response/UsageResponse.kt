package com.altatix.client.response

/** The spend report since [since]: totals, per day, model, purpose and agent, recent calls and prices. */
data class UsageResponse(
    val totals: UsageTotals,
    val daily: List<UsageRow>,
    val byModel: List<UsageRow>,
    val byPurpose: List<UsageRow>,
    val recent: List<ModelCallResponse>,
    val prices: List<ModelPriceResponse>,
    val pricingSource: String,
    val since: String,
    val byAgent: List<AgentUsageRow> = emptyList(),
    val agents: List<String> = emptyList(),
)

/** The calls, tokens and cost of one group ([key]: a day, model or purpose). */
data class UsageRow(
    val key: String,
    val calls: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val costUsd: Double,
    val unpricedCalls: Int,
    val cachedTokens: Long,
)

/** The calls, tokens and cost of the whole report. */
data class UsageTotals(
    val calls: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val costUsd: Double,
    val unpricedCalls: Int,
    val cachedTokens: Long,
)

/** One model call; [costUsd] is null when the model has no price. */
data class ModelCallResponse(
    val at: String,
    val purpose: String,
    val model: String,
    val inputTokens: Long,
    val outputTokens: Long,
    val costUsd: Double?,
    val latencyMs: Long,
    val ok: Boolean,
    val cachedTokens: Long,
)

/** A model's price in USD per million tokens. */
data class ModelPriceResponse(val model: String, val inputPerMillion: Double, val outputPerMillion: Double)

/** A name and how often it occurred. */
data class NamedCount(val name: String, val count: Int)

/** The model calls of one turn and their cost (null when none is priced). */
data class TurnUsageResponse(val calls: Int, val inputTokens: Long, val outputTokens: Long, val costUsd: Double?)

/** A failed model call, with its correlation ids. */
data class FailedCallResponse(
    val at: String,
    val purpose: String,
    val provider: String,
    val model: String,
    val reasoningEffort: String?,
    val round: Int?,
    val turnId: String?,
    val latencyMs: Long,
    val failureKind: String,
    val failureLog: String?,
)
