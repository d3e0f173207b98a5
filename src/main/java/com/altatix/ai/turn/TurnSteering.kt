package com.altatix.ai.turn

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolResult
import dev.langchain4j.data.message.ChatMessage

/** The policy of one turn: what each round sends, and what the model is told about its calls. */
interface TurnSteering {
    /** At the start of every round: the system prompt, the tools offered and the runtime's notes. */
    suspend fun plan(step: TurnStep): TurnPlan

    /** True stops the turn after the current step. */
    fun exhausted(): Boolean

    /** After each step, with the calls the model made in it. */
    fun stepped(calls: List<TurnCall>)

    /** After each call's result ([ran] false when it was answered without running); the text for the model, or null for the result's own. */
    suspend fun told(call: TurnCall, result: ToolResult, ran: Boolean): String?

    /** When the steps ran out: the messages of one tool-less call that writes the answer, or null for none. */
    suspend fun composing(base: List<ChatMessage>): List<ChatMessage>?

    /** A call of a tool that does not exist; [known] are the tools offered. */
    fun unknown(call: TurnCall, known: List<String>): ToolResult

    /** A call whose arguments are not a JSON object. */
    fun unreadable(call: TurnCall): ToolResult

    /** A call of a tool that exists but was not offered this round. */
    fun unoffered(call: TurnCall): ToolResult
}

/** A tool call as the model wrote it, its [arguments] unparsed. */
data class TurnCall(val id: String, val name: String, val arguments: String)

/** What the model gets for one round. */
data class TurnPlan(val system: String, val tools: List<AgentTool>, val notes: List<String>)

/** One round of [rounds] (0-based); the [last] one is sent without tools. */
data class TurnStep(val round: Int, val rounds: Int, val last: Boolean)
