package com.altatix.ai.turn

import com.altatix.ai.AiModels
import com.altatix.ai.agent.AdmissionDecision
import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolAdmission
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.ai.session.SessionStep
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.databind.JsonNode

/**
 * The agent loop of one turn: up to [maxRounds] model calls (recorded under the purpose [system]
 * and [turn] with their round), each with the steering's plan; the model's tool calls are checked,
 * admitted by [admissions], run, and reported to the steering. The last round offers no tools; when
 * the rounds run out, the steering may compose one last tool-less call.
 *
 * [skills] resolves a skill's instructions; no tool loads skills while no agent has any.
 */
class TurnLoop(
    private val agent: AiModels,
    private val system: String,
    registryTools: List<AgentTool>,
    private val steering: TurnSteering,
    private val maxRounds: Int,
    private val admissions: ToolAdmission,
    private val turn: String,
    private val speaking: (Int) -> TextDeltas,
    private val arriving: (SessionStep) -> Unit,
    private val concurrency: (ToolCall) -> Boolean,
    @Suppress("unused") private val skills: (String) -> String?,
) {
    private val tools = registryTools.associateBy { it.name }

    /** Reports and admissions run one at a time, even when the tools run together. */
    private val reporting = Mutex()

    suspend fun run(history: List<ChatMessage>): TurnEnd {
        val messages = history.toMutableList()
        var prompt = ""
        var round = 0
        while (round < maxRounds) {
            val plan = steering.plan(TurnStep(round, maxRounds, round == maxRounds - 1))
            prompt = plan.system
            val offered = if (round == maxRounds - 1) emptyList() else plan.tools
            val response = call(round, prompt, noted(messages, plan.notes), offered)
            round++
            val ai = response.aiMessage()
            if (!ai.hasToolExecutionRequests()) return ended(response, TurnEnd.Kind.ANSWERED)
            messages += ai
            val calls = ai.toolExecutionRequests().mapIndexed { i, request ->
                TurnCall(request.id() ?: "call_${round}_$i", request.name(), request.arguments() ?: "{}")
            }
            val texts = step(calls, offered.map { it.name })
            calls.forEachIndexed { i, c -> messages += ToolExecutionResultMessage.from(c.id, c.name, texts[i]) }
            steering.stepped(calls)
            if (steering.exhausted()) break
        }
        val composed = steering.composing(history) ?: return TurnEnd(TurnEnd.Kind.OUT_OF_STEPS, "")
        return ended(call(round, prompt, composed, emptyList()), TurnEnd.Kind.COMPOSED)
    }

    /** Runs one step's calls, consecutive ones that may run together at once; the texts for the model, in order. */
    private suspend fun step(calls: List<TurnCall>, offered: List<String>): List<String> {
        val args = calls.map { parse(it.arguments) }
        val together = calls.indices.map { i ->
            val parsed = args[i]
            parsed != null && calls[i].name in tools && concurrency(ToolCall(calls[i].id, calls[i].name, parsed))
        }
        val texts = arrayOfNulls<String>(calls.size)
        var i = 0
        while (i < calls.size) {
            val end = if (!together[i]) i + 1 else (i until calls.size).firstOrNull { !together[it] } ?: calls.size
            coroutineScope {
                (i until end).map { k -> async { texts[k] = handle(calls[k], args[k], offered) } }.awaitAll()
            }
            i = end
        }
        return texts.map { it.orEmpty() }
    }

    private suspend fun handle(call: TurnCall, args: JsonNode?, offered: List<String>): String {
        val tool = tools[call.name] ?: return told(call, steering.unknown(call, offered), false)
        if (args == null) return told(call, steering.unreadable(call), false)
        if (call.name !in offered) return told(call, steering.unoffered(call), false)
        val decision = reporting.withLock { admissions.admit(ToolCall(call.id, call.name, args), tool) }
        if (decision is AdmissionDecision.Answer) return told(call, decision.result, false)
        val result = try {
            tool.run(args)
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            ToolResult("${call.name} failed: ${e.message ?: e::class.simpleName}", ToolStatus.FAILED)
        }
        return told(call, result, true)
    }

    private suspend fun told(call: TurnCall, result: ToolResult, ran: Boolean): String =
        reporting.withLock { steering.told(call, result, ran) } ?: result.text

    /** One streamed model call; its text goes to [speaking] with running offsets. */
    private suspend fun call(round: Int, prompt: String, messages: List<ChatMessage>, offered: List<AgentTool>): ChatResponse {
        val request = ChatRequest.builder()
            .messages(listOf(SystemMessage.from(prompt)) + messages)
            .apply {
                if (offered.isNotEmpty()) toolSpecifications(offered.map {
                    ToolSpecification.builder().name(it.name).description(it.description).parameters(it.parameters).build()
                })
            }
            .build()
        val deltas = speaking(round)
        var offset = 0
        return agent.stream(system, request, turn, round, onText = { chunk ->
            deltas.delta(offset, chunk)
            offset += chunk.length
        }, onStep = arriving)
    }

    private fun ended(response: ChatResponse, kind: TurnEnd.Kind): TurnEnd {
        val text = response.aiMessage().text().orEmpty()
        return when {
            response.finishReason() == FinishReason.LENGTH -> TurnEnd(TurnEnd.Kind.TRUNCATED, text)
            text.isBlank() -> TurnEnd(TurnEnd.Kind.EMPTY, text)
            else -> TurnEnd(kind, text)
        }
    }

    private companion object {
        /** The arguments as a JSON object, or null when they are not one. */
        fun parse(arguments: String): JsonNode? =
            runCatching { Json.mapper.readTree(arguments.ifBlank { "{}" }) }.getOrNull()?.takeIf { it.isObject }

        /** The runtime's notes appended to the last message, where the model reads them next. */
        fun noted(messages: List<ChatMessage>, notes: List<String>): List<ChatMessage> {
            if (notes.isEmpty()) return messages
            val text = notes.joinToString("\n")
            return when (val last = messages.lastOrNull()) {
                is ToolExecutionResultMessage ->
                    messages.dropLast(1) + ToolExecutionResultMessage.from(last.id(), last.toolName(), "${last.text()}\n\n$text")
                is UserMessage -> messages.dropLast(1) + UserMessage.from(last.contents() + TextContent.from(text))
                else -> messages + UserMessage.from(text)
            }
        }
    }
}
