/*
 * Drives TurnLoop with a model that replays fixed AiMessage replies in order and a steering object
 * that logs its callbacks, then checks how the tool calls in one reply are routed, refused, run
 * and reported before the next request. Every loop has the same four registered tools, an
 * admission that refuses "edit", and a text sink that tags each streamed chunk with its round and
 * offset. The first test follows six calls into a final round that has no tools. The second covers
 * a steering that reports it is exhausted, once with a composing prompt and once without.
 */
package com.altatix.ai.turn

import com.altatix.ai.AiModels
import com.altatix.ai.ModelChoice
import com.altatix.ai.agent.AdmissionDecision
import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolAdmission
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.ai.session.SessionStep
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import tools.jackson.databind.JsonNode

class TurnLoopTest {
    /**
     * Each stream call returns replies[n], where n counts the requests sent so far, so a loop that
     * asks once more than the script allows fails with an index error. The other members call
     * error("unused"), so any call to chat, status or settings fails the test.
     */
    private class Model(vararg val replies: AiMessage) : AiModels {
        val sent = mutableListOf<ChatRequest>()
        override val settings get() = error("unused")
        override fun status() = error("unused")
        override fun choosing(choice: ModelChoice) = this
        override suspend fun chat(purpose: String, request: ChatRequest, turnId: String?) = error("unused")
        override suspend fun stream(
            purpose: String, request: ChatRequest, turnId: String?, round: Int, onText: (String) -> Unit, onStep: (SessionStep) -> Unit,
        ): ChatResponse {
            // The request is recorded only after the index is read, so the first call reads
            // replies[0].
            val reply = replies[sent.size].also { sent += request }
            // Only replies with text reach onText; a reply holding only tool calls streams
            // nothing, which is why the first test sees just "1@0:done".
            reply.text()?.let(onText)
            return ChatResponse.builder().aiMessage(reply).finishReason(FinishReason.STOP).build()
        }
    }

    private class Tool(override val name: String) : AgentTool {
        override val title = name
        override val description = name
        override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build()
        /**
         * "boom" throws instead of returning, which the log shows as FAILED; the other tools echo
         * argument "a", so {"a": 1} gives "read 1".
         */
        override suspend fun run(args: JsonNode) = if (name == "boom") error("broken") else ToolResult("read ${args.get("a")}", ToolStatus.SUCCESS)
    }

    /**
     * Each round offers only the tools named in `offered`, with the note "note <round>"; `compose`
     * decides whether composing returns messages or null, and `stop` is what exhausted reports.
     */
    private class Steering(val offered: List<String>, val compose: Boolean = true, val stop: Boolean = false) : TurnSteering {
        val log = mutableListOf<String>()
        override suspend fun plan(step: TurnStep) = TurnPlan("sys", offered.map(::Tool), listOf("note ${step.round}"))
        override fun exhausted() = stop
        override fun stepped(calls: List<TurnCall>) { log += "stepped ${calls.size}" }
        /**
         * The text returned here is what the model later sees as the tool result, so "told "
         * prefixes every result message.
         */
        override suspend fun told(call: TurnCall, result: ToolResult, ran: Boolean) = "told ${result.text}".also { log += "${call.name} ${result.status} $ran" }
        override suspend fun composing(base: List<ChatMessage>) = if (compose) base + UserMessage.from("compose") else null
        override fun unknown(call: TurnCall, known: List<String>) = ToolResult.refused("unknown; use $known")
        override fun unreadable(call: TurnCall) = ToolResult.refused("unreadable")
        override fun unoffered(call: TurnCall) = ToolResult.refused("unoffered")
    }

    /**
     * Ids run c0, c1, … by position, so the calls in one reply stay distinct.
     */
    private fun calls(vararg named: Pair<String, String>) = AiMessage.from(named.mapIndexed { i, (name, args) ->
        ToolExecutionRequest.builder().id("c$i").name(name).arguments(args).build()
    })

    /**
     * "hidden" is registered but never offered and "nope" is neither, so together they cover both
     * kinds of wrong name; the concurrency predicate is true only for "read".
     */
    private fun loop(model: AiModels, steering: TurnSteering, rounds: Int, text: StringBuilder = StringBuilder()) = TurnLoop(
        agent = model, system = "chat", registryTools = listOf("read", "hidden", "boom", "edit").map(::Tool),
        steering = steering, maxRounds = rounds,
        admissions = object : ToolAdmission {
            // Every "edit" call is answered with the refusal "edits off" without running; every
            // other call is admitted.
            override suspend fun admit(call: ToolCall, tool: AgentTool) =
                if (call.name == "edit") AdmissionDecision.Answer(ToolResult.refused("edits off")) else AdmissionDecision.Admit
        },
        turn = "t", speaking = { round -> TextDeltas { offset, chunk -> text.append("$round@$offset:$chunk") } },
        arriving = {}, concurrency = { it.name == "read" }, skills = { null },
    )

    @Test
    fun `calls are routed, run and reported, the last round without tools`() = runBlocking {
        // The six calls take one path each: an unknown name, unreadable JSON, a registered tool
        // that is not offered, a good read, a throwing tool and an admission refusal.
        val model = Model(
            calls("nope" to "{}", "read" to "{bad", "hidden" to "{}", "read" to "{\"a\": 1}", "boom" to "{}", "edit" to "{}"),
            AiMessage.from("done"),
        )
        val steering = Steering(listOf("read", "boom", "edit"))
        val text = StringBuilder()
        // With maxRounds 2, the second reply's plain text ends the turn as ANSWERED.
        assertEquals(TurnEnd(TurnEnd.Kind.ANSWERED, "done"), loop(model, steering, 2, text).run(listOf(UserMessage.from("q"))))
        // Results are expected in call order, with ran true only for the two calls that reached
        // run, and stepped once for the whole batch of 6.
        assertEquals(
            "nope REFUSED false, read REFUSED false, hidden REFUSED false, read SUCCESS true, boom FAILED true, edit REFUSED false, stepped 6",
            steering.log.joinToString(),
        )
        val results = model.sent[1].messages().filterIsInstance<ToolExecutionResultMessage>().map { it.text() }
        // Indices 0, 3 and 5 show that an unknown name is refused with the offered names rather
        // than the registry, and that the note follows only the last result.
        assertEquals(listOf("told unknown; use [read, boom, edit]", "told read 1", "told edits off\n\nnote 1"), results.slice(listOf(0, 3, 5)))
        // The first request offers the three steered tools; the second, being the last allowed
        // round, offers none.
        assertEquals(listOf(3, 0), model.sent.map { it.toolSpecifications().orEmpty().size })
        // The second request's text streams as round 1 from offset 0.
        assertEquals("1@0:done", text.toString())
    }

    @Test
    fun `out of steps, composed or not`() = runBlocking {
        val composed = Model(calls("read" to "{}"), AiMessage.from("from the reads"))
        // Because the steering reports it is exhausted after the read round, the next request
        // carries the composing prompt and its text ends the turn as COMPOSED.
        assertEquals(TurnEnd(TurnEnd.Kind.COMPOSED, "from the reads"), loop(composed, Steering(listOf("read"), stop = true), 5).run(listOf(UserMessage.from("q"))))
        // The prompt added by composing must be the final message sent.
        assertEquals("compose", (composed.sent[1].messages().last() as UserMessage).singleText())
        // With no composing messages and one round, the turn ends OUT_OF_STEPS; since the model
        // holds only one reply, a second request would have failed the test.
        assertEquals(TurnEnd.Kind.OUT_OF_STEPS, loop(Model(calls("read" to "{}")), Steering(listOf("read"), compose = false), 1).run(emptyList()).kind)
    }
}
