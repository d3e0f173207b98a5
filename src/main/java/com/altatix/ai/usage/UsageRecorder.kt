/*
 * Persists one usage row per model call and reads rows back. record prices the call, inserts it
 * inside db.write and returns the in-memory ModelCall. calls and turnCalls query inside db.read
 * and share newestFirst, which orders rows and maps each one through call(row). asAgent runs a
 * block with an AgentTag in its coroutine context, carrying the agent and turn id.
 */
package com.altatix.ai.usage

import com.altatix.sqlite.SqliteDatabase
import java.time.Instant
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.greaterEq
import org.jetbrains.exposed.v1.jdbc.Query
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll

/** Stores one [ModelCall] per model call in [ModelCallsTable] and reads them back. */
class UsageRecorder(private val db: SqliteDatabase, val pricing: Pricing = Pricing()) {

    /** Records one call, priced from [pricing]; returns what was stored. */
    fun record(
        purpose: String,
        provider: String,
        model: String,
        thinking: String?,
        agent: String,
        turnId: String?,
        round: Int?,
        inputTokens: Long,
        outputTokens: Long,
        cachedTokens: Long = 0,
        latencyMs: Long,
        ok: Boolean = true,
        failure: String? = null,
        failureLog: String? = null,
        sent: Sent = Sent(),
        at: Instant = Instant.now(),
    ): ModelCall {
        // The cost is fixed now from the current pricing; later price changes leave stored rows as
        // they are.
        val call = ModelCall(
            at, purpose, provider, model, thinking, agent, turnId, round, inputTokens, outputTokens, cachedTokens,
            pricing.cost(model, inputTokens, outputTokens), latencyMs, ok, failure, failureLog, sent,
        )
        db.write {
            ModelCallsTable.insert {
                it[this.at] = call.at.toEpochMilli()
                it[this.purpose] = call.purpose
                it[this.provider] = call.provider
                // Cut to fit the column width; the returned call keeps the full string, so it can
                // differ from the stored row.
                it[this.model] = call.model.take(200)
                it[this.thinking] = call.thinking
                it[this.agent] = call.agent
                it[this.turnId] = call.turnId
                it[this.round] = call.round
                it[this.inputTokens] = call.inputTokens
                it[this.outputTokens] = call.outputTokens
                it[this.cachedTokens] = call.cachedTokens
                it[costUsd] = call.costUsd
                it[this.latencyMs] = call.latencyMs
                it[this.ok] = call.ok
                // Likewise cut to the column's 80 characters, while the returned call keeps the
                // full text.
                it[this.failure] = call.failure?.take(80)
                it[this.failureLog] = call.failureLog
                it[sentInstructions] = sent.instructions
                it[sentHistory] = sent.history
                it[sentTools] = sent.tools
                it[sentToolCount] = sent.toolCount
                it[sentTotal] = sent.total
            }
        }
        // The returned value is the uncut call, not a reread of the row.
        return call
    }

    /** The calls that ended at or after [since], newest first. */
    fun calls(since: Instant): List<ModelCall> = db.read {
        // Inclusive of since, compared in epoch milliseconds, so any sub-millisecond part of since
        // is dropped.
        ModelCallsTable.selectAll().where { ModelCallsTable.at greaterEq since.toEpochMilli() }.newestFirst()
    }

    /** The calls of one turn, newest first. */
    fun turnCalls(turnId: String): List<ModelCall> = db.read {
        // Rows stored with a null turn id never match.
        ModelCallsTable.selectAll().where { ModelCallsTable.turnId eq turnId }.newestFirst()
    }

    /**
     * id breaks ties within one millisecond, and since it auto-increments, the later insert comes
     * first.
     */
    private fun Query.newestFirst(): List<ModelCall> =
        orderBy(ModelCallsTable.at to SortOrder.DESC, ModelCallsTable.id to SortOrder.DESC).map(::call)

    /**
     * Arguments are positional and must follow ModelCall's constructor order; a swap between
     * fields of the same type would compile without error.
     */
    private fun call(row: ResultRow) = with(ModelCallsTable) {
        ModelCall(
            Instant.ofEpochMilli(row[at]), row[purpose], row[provider], row[model], row[thinking], row[agent],
            row[turnId], row[round], row[inputTokens], row[outputTokens], row[cachedTokens], row[costUsd],
            row[latencyMs], row[ok], row[failure], row[failureLog],
            Sent(row[sentInstructions], row[sentHistory], row[sentTools], row[sentToolCount], row[sentTotal]),
        )
    }
}

/** The agent and turn the model calls inside [asAgent] are recorded under. */
internal class AgentTag(val agent: String, val turnId: String) : AbstractCoroutineContextElement(AgentTag) {
    /**
     * The key lets coroutineContext[AgentTag] find the tag.
     */
    companion object Key : CoroutineContext.Key<AgentTag>
}

/** Runs [block] with every model call in it tagged with [agent] and [turnId]. */
suspend fun <T> asAgent(agent: String, turnId: String, block: suspend () -> T): T =
    withContext(AgentTag(agent, turnId)) { block() }
