package com.altatix.assistant

import com.altatix.TestStack
import com.altatix.ai.AiModels
import com.altatix.assistant.agent.Agents
import com.altatix.assistant.agent.ChatAgent
import com.altatix.changes.GitChanges
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.request.ChatRequest
import com.altatix.client.request.ReviewContextRequest
import com.altatix.client.response.ChatEvent
import com.altatix.codewriter.CodeWriter
import com.altatix.git.GitCli
import dev.langchain4j.model.chat.request.ChatRequest as ModelRequest
import dev.langchain4j.model.chat.response.ChatResponse
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** The chat agent with a change reader and a writer, over the stack's folder made a Git repository. */
class ReviewEditsTest {
    private val stack = TestStack()
    private val cart = stack.folder.resolve("src/shop/Cart.kt")
    private val changes = GitChanges { stack.folder }
    private val git = GitCli { stack.folder }
    private var questionCalls = 0
    private val models = object : AiModels by stack.models {
        override suspend fun chat(purpose: String, request: ModelRequest, turnId: String?): ChatResponse {
            if (purpose == "review-questions") questionCalls++
            return stack.models.chat(purpose, request, turnId)
        }
    }
    private val chat = ChatAgent(stack.workspace, stack.memory, changes, git, CodeWriter(stack.folder), reads = ChatAgent.index(stack.workspace, changes, git))
    private val manager = with(stack) {
        DefaultAiManager(models, workspace, conversations, events, engine, usage, Agents(chat), memory, credentials, changes, after)
    }

    @AfterEach
    fun close() = stack.close()

    private suspend fun ask(message: String, edits: Boolean = false): List<ChatEvent> {
        val turn = manager.ask(ChatRequest(message, context = ChatContextRequest(edits = edits)))
        return manager.follow(turn, 0).map { it.second }.toList().also { stack.until { manager.activeTurns == 0 } }
    }

    private fun git(vararg args: String) =
        check(ProcessBuilder(listOf("git", "-c", "user.name=T", "-c", "user.email=t@t") + args).directory(stack.folder.toFile()).start().waitFor() == 0)

    private fun edit(from: String, to: String) = Files.writeString(cart, Files.readString(cart).replace(from, to))

    @Test
    fun `read_change and review questions answer about the uncommitted change, asked again when a line changes`() = runBlocking {
        git("init", "-q")
        git("add", "-A")
        git("commit", "-q", "-m", "one")
        edit("prices.sum() + tax()", "prices.sum() + tax() + 1")
        val read = ask("What changed?\ncall read_change {}").last { it.type == "message" }.message!!
        assertTrue(read.content.contains("Review cases of") && read.toolCalls.any { it.name == "read_change" && it.successful == true }, read.content)

        val head = String(ProcessBuilder("git", "rev-parse", "HEAD").directory(stack.folder.toFile()).start().inputStream.readBytes()).trim()
        val lines = ReviewContextRequest(head, "WORKTREE", "src/shop/Cart.kt", "head", 4, 4)
        val first = manager.reviewQuestions(lines)!!.suggestions
        assertTrue(first.isNotEmpty())
        assertEquals(first, manager.reviewQuestions(lines)!!.suggestions)
        assertEquals(1, questionCalls)
        edit("tax() + 1", "tax() + 2")
        manager.reviewQuestions(lines)
        assertEquals(2, questionCalls)
    }

    @Test
    fun `edit_file and create_file write with edits on and are refused with edits off`() = runBlocking {
        val calls = "call edit_file {\"file\":\"src/shop/Cart.kt\",\"old_text\":\"prices.size\",\"new_text\":\"prices.size * 2\"}\n" +
            "call create_file {\"file\":\"src/shop/Tax.kt\",\"text\":\"package shop\\n\"}"
        val on = ask("Double the tax\n$calls", edits = true)
        assertTrue(Files.readString(cart).contains("prices.size * 2") && Files.exists(stack.folder.resolve("src/shop/Tax.kt")))
        val cards = on.filter { it.type == "widget" }.map { it.widget!! }
        assertEquals(setOf("Edited src/shop/Cart.kt", "Created src/shop/Tax.kt"), cards.map { it.title }.toSet())
        assertEquals(listOf("    private fun tax(): Int = prices.size * 2"), cards.first { it.title.startsWith("Edited") }.data["inserted"])

        val off = ask("Triple it\n" + calls.replace("* 2", "* 3").replace("Tax.kt", "Vat.kt"))
        assertTrue(Files.readString(cart).contains("prices.size * 2\n") && !Files.exists(stack.folder.resolve("src/shop/Vat.kt")))
        assertFalse(off.any { it.type == "tool_call_completed" && it.toolCall!!.successful == true && it.toolCall.name.endsWith("_file") })
    }
}
