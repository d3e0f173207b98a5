/*
 * Builds usage reports from the ModelCall records a UsageRecorder returns: a spend summary,
 * per-agent efficiency rows, one turn's totals, an agent's failed rounds and its per-turn
 * breakdown. The UsageRecorder extensions fetch the calls made since a cutoff, with days clamped
 * to 1..366, and some hand them to the plain functions byAgent and turns. Those group the calls by
 * agent or turnId and sum their tokens and cost. A missing price counts as zero cost and is
 * tallied as an unpriced call, and small helpers compute truncating averages, name counts and
 * percentiles.
 */
package com.altatix.assistant.usage

import com.altatix.ai.usage.ModelCall
import com.altatix.ai.usage.UsageRecorder
import com.altatix.client.response.AgentRoundResponse
import com.altatix.client.response.AgentTurnResponse
import com.altatix.client.response.AgentTurnsResponse
import com.altatix.client.response.AgentUsageRow
import com.altatix.client.response.FailedCallResponse
import com.altatix.client.response.ModelCallResponse
import com.altatix.client.response.ModelPriceResponse
import com.altatix.client.response.NamedCount
import com.altatix.client.response.TurnUsageResponse
import com.altatix.client.response.UsageResponse
import com.altatix.client.response.UsageRow
import com.altatix.client.response.UsageTotals
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Default page size for turns, where the requested limit is also clamped to 1..200.
 */
private const val TURNS_SHOWN = 20

/**
 * Divisor used by providerTokens. For example, sent.total 4000 is estimated at 1000 tokens, so
 * 1500 input tokens leave 500.
 */
private const val CHARS_PER_TOKEN = 4

/** Aggregate the spend report: local days, grouped by model + by purpose. */
fun UsageRecorder.summary(days: Int, zone: ZoneId = ZoneId.systemDefault()): UsageResponse {
    // The window is rolling from now, not from local midnight, so the oldest daily row may cover
    // only part of a day; 0 or negative days become 1.
    val since = Instant.now().minus(days.coerceIn(1, 366).toLong(), ChronoUnit.DAYS)
    val calls = calls(since)
    // A call with a null cost adds 0.0 to the cost and counts as unpriced only if it used tokens,
    // so a zero-token unpriced call is in neither group.
    fun row(key: String, rows: List<ModelCall>) =
        UsageRow(
            key, rows.size, rows.sumOf { it.inputTokens }, rows.sumOf { it.outputTokens },
            rows.sumOf { it.costUsd ?: 0.0 },
            rows.count { it.costUsd == null && it.inputTokens + it.outputTokens > 0 },
            rows.sumOf { it.cachedTokens },
        )
    // Daily keys are ISO local dates, so sorting by key is chronological; model and purpose rows
    // put the highest cost first, and recent keeps the first 50 calls in the order calls(since)
    // returned them.
    return UsageResponse(
        totals = row("total", calls).let {
            // Reuses row for the totals and drops its "total" key.
            UsageTotals(it.calls, it.inputTokens, it.outputTokens, it.costUsd, it.unpricedCalls, it.cachedTokens)
        },
        daily = calls.groupBy { it.at.atZone(zone).toLocalDate().toString() }
            .map { (day, c) -> row(day, c) }
            .sortedBy { it.key },
        byModel = calls.groupBy { it.model }.map { (k, c) -> row(k, c) }.sortedByDescending { it.costUsd },
        byPurpose = calls.groupBy { it.purpose }.map { (k, c) -> row(k, c) }.sortedByDescending { it.costUsd },
        recent = calls.take(50).map {
            ModelCallResponse(
                it.at.toString(), it.purpose, it.model, it.inputTokens, it.outputTokens,
                it.costUsd, it.latencyMs, it.ok, it.cachedTokens,
            )
        },
        prices = pricing.current().entries.sortedBy { it.key }
            .map { ModelPriceResponse(it.key, it.value.inputPerMillion, it.value.outputPerMillion) },
        pricingSource = pricing.source,
        since = since.toString(),
        byAgent = byAgent(calls),
    )
}

/**
 * The agent-efficiency table: per agent, the turn shape, the context-window
 * breakdown (where the sent tokens actually went), reliability, and what ran it.
 */
fun byAgent(calls: List<ModelCall>): List<AgentUsageRow> =
    calls.groupBy { it.agent }
        .map { (agent, calls) ->
            val roundsPerTurn = calls.mapNotNull { it.turnId }.groupingBy { it }.eachCount()
            // Calls without a turnId still count in calls and the token sums but not in any turn
            // figure. Per-turn averages use integer division: three turns with 1000 input tokens
            // in all give 333.
            val roundsByTurn = calls.filter { it.turnId != null }.groupBy { it.turnId!! }
            // Sorted ascending because percentile indexes into the list directly.
            val latencies = calls.map { it.latencyMs }.sorted()
            // For example, turns of 2 and 3 rounds give avgRoundsPerTurn 2.5 and maxRoundsPerTurn
            // 3. Providers skip empty names, models keep only the text after the first '/', and
            // the rows end up ordered by input tokens descending, then by agent name.
            AgentUsageRow(
                agent = agent,
                calls = calls.size,
                turns = roundsPerTurn.size,
                avgRoundsPerTurn = if (roundsPerTurn.isEmpty()) 0.0
                    else roundsPerTurn.values.sum().toDouble() / roundsPerTurn.size,
                maxRoundsPerTurn = roundsPerTurn.values.maxOrNull() ?: 0,
                avgTurnInputTokens = if (roundsByTurn.isEmpty()) 0L
                    else roundsByTurn.values.sumOf { rs -> rs.sumOf { it.inputTokens } } / roundsByTurn.size,
                avgTurnOutputTokens = if (roundsByTurn.isEmpty()) 0L
                    else roundsByTurn.values.sumOf { rs -> rs.sumOf { it.outputTokens } } / roundsByTurn.size,
                heaviestTurnTokens = roundsByTurn.values.maxOfOrNull { rs -> rs.sumOf { it.inputTokens + it.outputTokens } } ?: 0L,
                inputTokens = calls.sumOf { it.inputTokens },
                cachedTokens = calls.sumOf { it.cachedTokens },
                outputTokens = calls.sumOf { it.outputTokens },
                costUsd = calls.sumOf { it.costUsd ?: 0.0 },
                unpricedCalls = calls.count { it.costUsd == null && it.inputTokens + it.outputTokens > 0 },
                avgInputTokens = calls.avg { it.inputTokens },
                avgInstructionsTokens = calls.avg { it.sent.instructions },
                avgHistoryTokens = calls.avg { it.sent.history },
                avgToolsTokens = calls.avg { it.sent.tools },
                avgProviderCountedInputTokens = calls.mapNotNull { it.providerTokens() }
                    .let { if (it.isEmpty()) 0L else it.sum() / it.size },
                p50LatencyMs = latencies.percentile(0.5),
                p95LatencyMs = latencies.percentile(0.95),
                failures = calls.count { !it.ok },
                failureKinds = calls.filterNot { it.ok }.counts { it.failure ?: "unknown" },
                providers = calls.counts { it.provider.takeIf { p -> p.isNotEmpty() } },
                models = calls.counts { it.model.substringAfter('/') },
                reasoningEfforts = calls.counts { it.thinking },
            )
        }
        .sortedWith(compareByDescending<AgentUsageRow> { it.inputTokens }.thenBy { it.agent })

/**
 * Truncating mean that is 0 for an empty list, so agents with no calls cannot divide by zero.
 */
private fun List<ModelCall>.avg(of: (ModelCall) -> Long): Long = if (isEmpty()) 0L else sumOf(of) / size

/**
 * Null keys are dropped, and entries are ordered by count descending, then name ascending, so
 * equal counts keep a fixed order.
 */
private fun List<ModelCall>.counts(key: (ModelCall) -> String?): List<NamedCount> =
    mapNotNull(key)
        .groupingBy { it }
        .eachCount()
        .entries
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .map { (name, calls) -> NamedCount(name, calls) }

/**
 * Lower-rank percentile on an already sorted list: with 10 values and q 0.95, the index is (9 *
 * 0.95).toInt() = 8, the ninth value. An empty list gives 0.
 */
private fun List<Long>.percentile(q: Double): Long =
    if (isEmpty()) 0L else this[((size - 1) * q).toInt()]

/** Number of calls in one turn, their tokens and summed cost. */
fun UsageRecorder.forTurn(turnId: String): TurnUsageResponse {
    val rows = turnCalls(turnId)
    // The cost is null only when no call in the turn has a price. Otherwise unpriced calls add
    // zero, and a turn with no calls reports 0 calls and a null cost.
    return TurnUsageResponse(
        calls = rows.size,
        inputTokens = rows.sumOf { it.inputTokens },
        outputTokens = rows.sumOf { it.outputTokens },
        costUsd = if (rows.any { it.costUsd != null }) rows.sumOf { it.costUsd ?: 0.0 } else null,
    )
}

/** Failed rounds for one agent, with their correlation ids. */
fun UsageRecorder.failures(agent: String, days: Int): List<FailedCallResponse> {
    // Same clamped window as summary. Rows keep the order calls(since) returns, and a missing
    // failure kind becomes "unknown".
    val since = Instant.now().minus(days.coerceIn(1, 366).toLong(), ChronoUnit.DAYS)
    return calls(since)
        .filter { !it.ok && it.agent == agent }
        .map {
            FailedCallResponse(
                it.at.toString(), it.purpose, it.provider, it.model.substringAfter('/'), it.thinking,
                it.round, it.turnId, it.latencyMs, it.failure ?: "unknown", it.failureLog,
            )
        }
}

/**
 * Turns for one agent, grouped by `turnId`. [costliest] puts the heaviest turns
 * first; otherwise the most recent come first.
 */
fun UsageRecorder.turns(
    agent: String,
    days: Int,
    costliest: Boolean = false,
    limit: Int = TURNS_SHOWN,
): AgentTurnsResponse {
    val since = Instant.now().minus(days.coerceIn(1, 366).toLong(), ChronoUnit.DAYS)
    // Delegates to the list-based turns so the grouping and sorting can run on any call list.
    return turns(agent, calls(since), costliest, limit)
}

fun turns(
    agent: String,
    calls: List<ModelCall>,
    costliest: Boolean = false,
    limit: Int = TURNS_SHOWN,
): AgentTurnsResponse {
    // Only calls for this agent that carry a turnId take part; each turnId becomes one
    // AgentTurnResponse.
    val turns = calls
        .filter { it.agent == agent && it.turnId != null }
        .groupBy { it.turnId!! }
        .map { (turnId, rounds) ->
            val ordered = rounds.sortedWith(compareBy<ModelCall> { it.round ?: Int.MAX_VALUE }.thenBy { it.at })
            // A turn's start is the earliest at minus latency: a round at 10_000 ms with 3000 ms
            // latency started at 7000. wallMs is the latest at minus that start, while modelMs
            // sums the latencies, so overlapping rounds can make modelMs exceed wallMs.
            val firstStart = ordered.minOf { it.at.toEpochMilli() - it.latencyMs }
            AgentTurnResponse(
                turnId = turnId,
                startedAt = Instant.ofEpochMilli(firstStart).toString(),
                inputTokens = ordered.sumOf { it.inputTokens },
                cachedTokens = ordered.sumOf { it.cachedTokens },
                outputTokens = ordered.sumOf { it.outputTokens },
                costUsd = if (ordered.any { it.costUsd != null }) ordered.sumOf { it.costUsd ?: 0.0 } else null,
                wallMs = ordered.maxOf { it.at.toEpochMilli() } - firstStart,
                modelMs = ordered.sumOf { it.latencyMs },
                failedRounds = ordered.count { !it.ok },
                rounds = ordered.map {
                    AgentRoundResponse(
                        round = it.round,
                        purpose = it.purpose,
                        at = it.at.toString(),
                        provider = it.provider,
                        model = it.model.substringAfter('/'),
                        reasoningEffort = it.thinking,
                        inputTokens = it.inputTokens,
                        cachedTokens = it.cachedTokens,
                        outputTokens = it.outputTokens,
                        latencyMs = it.latencyMs,
                        instructionsTokens = it.sent.instructions,
                        historyTokens = it.sent.history,
                        toolsTokens = it.sent.tools,
                        tools = it.sent.toolCount,
                        providerCountedInputTokens = it.providerTokens(),
                        ok = it.ok,
                        failureKind = it.failure,
                    )
                },
            )
        }
    // The costliest order ranks by total tokens, not by costUsd, with the later startedAt string
    // first on ties; the default order sorts by the startedAt string, latest first.
    val sorted =
        if (costliest) turns.sortedWith(compareByDescending<AgentTurnResponse> { it.inputTokens + it.outputTokens }.thenByDescending { it.startedAt })
        else turns.sortedByDescending { it.startedAt }
    // The count covers every matching turn, even when fewer are returned after the limit.
    return AgentTurnsResponse(agent, turns.size, sorted.take(limit.coerceIn(1, 200)))
}

/**
 * Input tokens left after subtracting the estimated size of what was sent
 * (its total divided by [CHARS_PER_TOKEN]), never below zero. Null for failed
 * rounds or when nothing was sent.
 */
private fun ModelCall.providerTokens(): Long? =
    if (!ok || sent.total <= 0) null else (inputTokens - sent.total / CHARS_PER_TOKEN).coerceAtLeast(0)
