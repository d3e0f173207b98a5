package com.altatix.assistant

import com.altatix.TestStack
import com.altatix.ai.AiFailure
import com.altatix.assistant.chat.Message
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.request.ChatRequest
import com.altatix.client.request.MentionRequest
import com.altatix.client.request.TerraformContextRequest
import com.altatix.client.request.ValueContextRequest
import com.altatix.workspace.WorkspaceManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DefaultAiManagerTest {
    private val stack = TestStack()
    private val manager = stack.manager

    @AfterEach
    fun close() = stack.close()

    /**
     * Runs the block blocking inside assertThrows and checks only the AiFailure code.
     */
    private fun refused(code: String, block: suspend () -> Unit) =
        assertEquals(code, assertThrows<AiFailure> { runBlocking { block() } }.code)

    @Test
    fun `ask streams the answer and its tool calls, replayed from an offset`() = runBlocking {
        // The "call" line makes the model issue that tool call. search_code is expected to
        // complete before it.
        val events = stack.ask("How is it summed?\ncall read_code {\"file\": \"src/shop/Cart.kt\"}")
        assertEquals(listOf("conversation", "status", "done"), listOf(events[0], events[1], events.last()).map { it.type })
        assertEquals(listOf("search_code", "read_code"), events.filter { it.type == "tool_call_completed" }.map { it.toolCall!!.name })
        val answer = events.last { it.type == "message" }.message!!
        assertTrue(answer.content.startsWith("How is it summed?") && answer.disposition == "normal", answer.content)
        assertTrue(answer.citations.any { it.tool == "read_code" })
        // Joining the round-1 text deltas gives exactly the stored answer.
        assertEquals(answer.content, events.filter { it.type == "text_delta" && it.round == 1 }.joinToString("") { it.text!! })
        // Following from offset 3 replays the same events from index 3 on.
        assertEquals(events.drop(3), manager.follow(events[0].turnId!!, 3).toList().map { it.second })
        assertTrue(manager.canFollow(events[0].turnId!!) && !manager.canFollow("nope"))
    }

    @Test
    fun `the history is replayed and folded into the summary`() = runBlocking {
        // With history set to 4, the earlier question must be both replayed to the model and
        // folded into the summary.
        stack.history = 4
        val id = stack.ask("Where is tax added?").first().conversation!!.id
        stack.ask("And where is it summed?", id)
        assertTrue(stack.sent.last().messages().any { "Where is tax added?" in it.toString() })
        assertTrue(manager.conversation(id)!!.summary!!.contains("Where is tax added?"))
    }

    @Test
    fun `refusals, and stop stores the turn as stopped`() = runBlocking {
        refused("AI_EMPTY_MESSAGE") { manager.ask(ChatRequest(" ")) }
        // 8001 characters are refused.
        refused("AI_MESSAGE_TOO_LONG") { manager.ask(ChatRequest("x".repeat(8001))) }
        refused("AI_UNKNOWN_AGENT") { manager.ask(ChatRequest("Hi there", agent = "nope")) }
        refused("AI_CONVERSATION_NOT_FOUND") { manager.ask(ChatRequest("Hi there", conversationId = "gone")) }
        // Built over a WorkspaceManager with no folder, the manager refuses every question.
        val closed = with(stack) { DefaultAiManager(models, WorkspaceManager(null), conversations, events, engine, usage, agents, memory) }
        refused("AI_NO_WORKSPACE") { closed.ask(ChatRequest("Hi there")) }
        stack.off = true
        refused("AI_OFF") { manager.ask(ChatRequest("Hi there")) }
        stack.off = false
        // hold keeps the turn running, so it is still in progress for the checks below.
        stack.hold = true
        val turn = manager.ask(ChatRequest("Explain the cart", requestId = "r1"))
        // The same requestId gives back the same turn instead of starting a second one.
        assertEquals(turn, manager.ask(ChatRequest("Explain the cart", requestId = "r1")))
        val id = manager.follow(turn, 0).first().second.conversation!!.id
        refused("AI_TURN_IN_PROGRESS") { manager.ask(ChatRequest("Again", conversationId = id)) }
        manager.stop(turn)
        // Stopping a held turn stores its answer with disposition "stopped".
        assertEquals("stopped", manager.follow(turn, 0).toList().last { it.second.type == "message" }.second.message!!.disposition)
    }

    @Test
    fun `conversations are listed, opened and deleted`() = runBlocking {
        val id = stack.ask("What does the cart hold?").first().conversation!!.id
        assertEquals(listOf(id), manager.conversations().map { it.id })
        // A user message after the answer with no reply reads back followed by an assistant error
        // message saying it was interrupted.
        stack.conversations.insertOnce(Message("asked", id, "lost", "user", "A lost question", createdAt = System.currentTimeMillis() + 1000))
        val messages = manager.conversation(id)!!.messages
        assertEquals(listOf("user", "assistant", "user", "assistant"), messages.map { it.role })
        assertTrue("interrupted" in messages.last().content && messages.last().disposition == "error")
        manager.deleteConversation(id)
        assertNull(manager.conversation(id))
        assertTrue(manager.conversations().isEmpty())
    }

    @Test
    fun `the first answer retitles and brings follow-ups, unless thin`() = runBlocking {
        val id = stack.ask("How does the cart add tax to prices?").first().conversation!!.id
        assertTrue(manager.followUps(id).suggestions.isNotEmpty())
        val thin = stack.ask("thanks").first().conversation!!.id
        val titles = manager.conversations().associate { it.id to it.title }
        // A substantive first answer gets a new title, while a thin one keeps the question as its
        // title.
        assertTrue(titles[id] != "How does the cart add tax to prices?", titles[id])
        assertEquals("thanks", titles[thin])
    }

    @Test
    fun `agents and their memories, kept and dropped within bounds`() = runBlocking {
        stack.ask("Keep this\ncall remember {\"text\": \"Totals include tax\"}")
        val chat = manager.agent(null)
        val kept = chat.memories.single()
        assertEquals("Totals include tax", kept.text)
        assertEquals(listOf("memory", "show", "read"), listOf("remember", "show_code", "read_code").map { n -> chat.tools.single { it.name == n }.kind })
        val demo = manager.agent("demo")
        assertTrue(!demo.remembers && demo.tools.single { it.name == "demo_write" }.kind == "act")
        stack.ask("Drop it\ncall forget {\"id\": \"${kept.id}\"}")
        // remember trims and collapses inner whitespace.
        manager.forget(manager.remember("  Prices are   in cents ").also { assertEquals("Prices are in cents", it.text) }.id)
        assertTrue(manager.agent(null).memories.isEmpty())
        refused("AI_MEMORY_EMPTY") { manager.remember(" ") }
        refused("AI_MEMORY_TOO_LONG") { manager.remember("x".repeat(401)) }
        // Both earlier memories are gone, so 30 fit and the 31st is refused.
        repeat(30) { manager.remember("fact $it") }
        refused("AI_MEMORY_FULL") { manager.remember("one more") }
    }

    @Test
    fun `the question context reaches the model`() = runBlocking {
        manager.remember("Prices are in cents")
        val value = ValueContextRequest("db", "sqlite", "select total from carts", "total", "int", 0, value = "42")
        val mentions = listOf(MentionRequest(label = "src", file = "src"))
        val terraform = TerraformContextRequest("infra", "aws_s3_bucket.cart")
        stack.ask("What is this?", context = ChatContextRequest(null, "src/shop/Cart.kt", 4, "prices.sum()", null, false, null, mentions, null, terraform, value))
        val shown = stack.sent.first().messages().last().toString()
        // Each part of the context must appear in the last message of the first request:
        // selection, file:line, value, Terraform address, mentioned folder and memory.
        listOf("prices.sum()", "src/shop/Cart.kt:4", "picked one value", "aws_s3_bucket.cart", "the folder `src`", "Prices are in cents").forEach { assertTrue(it in shown, it) }
    }
}
