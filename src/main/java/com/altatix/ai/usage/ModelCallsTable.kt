/*
 * Defines the model_calls table that UsageRecorder writes and reads. Its primary key is a long
 * auto-increment id, and it indexes at and turn_id for the since-time and per-turn queries.
 */
package com.altatix.ai.usage

import org.jetbrains.exposed.v1.core.Table

/** One row per model call ([ModelCall]); [at] is epoch milliseconds. */
object ModelCallsTable : Table("model_calls") {
    val id = long("id").autoIncrement()
    val at = long("at").index()
    val purpose = varchar("purpose", 40)
    val provider = varchar("provider", 40)
    /**
     * The recorder cuts model to 200 characters and failure to 80 before inserting.
     */
    val model = varchar("model", 200)
    val thinking = varchar("thinking", 20).nullable()
    val agent = varchar("agent", 40)
    val turnId = varchar("turn_id", 40).nullable().index()
    val round = integer("round").nullable()
    val inputTokens = long("input_tokens")
    val outputTokens = long("output_tokens")
    val cachedTokens = long("cached_tokens")
    /**
     * Null when pricing has no price for the model.
     */
    val costUsd = double("cost_usd").nullable()
    val latencyMs = long("latency_ms")
    val ok = bool("ok")
    val failure = varchar("failure", 80).nullable()
    val failureLog = text("failure_log").nullable()
    /**
     * These five columns hold the fields of Sent, in the order it is rebuilt on read.
     */
    val sentInstructions = long("sent_instructions")
    val sentHistory = long("sent_history")
    val sentTools = long("sent_tools")
    val sentToolCount = integer("sent_tool_count")
    val sentTotal = long("sent_total")

    override val primaryKey = PrimaryKey(id)
}
