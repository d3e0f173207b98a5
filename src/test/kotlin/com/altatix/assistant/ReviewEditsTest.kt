/*
 * Builds a DefaultAiManager around a ChatAgent that reads git changes and writes through
 * CodeWriter into the TestStack folder. One test checks that review questions for a changed line
 * are served from the memory cache and from the disk cache after a restart, and asked again once
 * the line changes. The other checks that edit_file and create_file calls write files when a
 * request turns edits on and are refused when it does not.
 */
package com.altatix.assistant

import com.altatix.TestStack
import com.altatix.ai.AiModels
import com.altatix.assistant.agent.Agents
import com.altatix.assistant.agent.ChatAgent
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.changes.GitChanges
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.request.ChatRequest
import com.altatix.client.request.ReviewContextRequest
import com.altatix.codewriter.CodeWriter
import com.altatix.git.GitCli
import dev.langchain4j.model.chat.request.ChatRequest as ModelRequest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** The chat agent with a change reader and a writer, over the stack's folder. */
class ReviewEditsTest {
    private val stack = TestStack()
    private val cart = stack.folder.resolve("src/shop/Cart.kt")
    private val changes = GitChanges { stack.folder }
    private val git = GitCli { stack.folder }
    private var questionCalls = 0
    /**
     * Delegates to stack.models but counts chat calls with purpose "review-questions", so an
     * unchanged count proves a cache hit.
     */
    private val models = object : AiModels by stack.models {
        override suspend fun chat(purpose: String, request: ModelRequest, turnId: String?) =
            stack.models.chat(purpose, request, turnId).also { if (purpose == "review-questions") questionCalls++ }
    }
    private val manager = manager()

    /**
     * Builds a fresh manager on each call; the test calls it again to act as a restart that shares
     * only the DiskCache.
     */
    private fun manager() = with(stack) {
        val chat = ChatAgent(workspace, memory, changes, git, CodeWriter(folder), reads = ChatAgent.index(workspace, changes, git))
        DefaultAiManager(this@ReviewEditsTest.models, workspace, conversations, events, engine, usage, Agents(chat), memory, credentials, changes, after)
    }

    @AfterEach
    fun close() = stack.close()

    /**
     * Collects every event of the turn and then waits for no active turns, so file writes are
     * finished before the checks run.
     */
    private suspend fun ask(message: String, edits: Boolean = false) =
        manager.follow(manager.ask(ChatRequest(message, context = ChatContextRequest(edits = edits))), 0).map { it.second }.toList()
            .also { stack.until { manager.activeTurns == 0 } }

    /**
     * A plain text replace; if `from` is absent, the file stays unchanged.
     */
    private fun edit(from: String, to: String) = Files.writeString(cart, Files.readString(cart).replace(from, to))

    @Test
    fun `review questions come from the cache, also on disk after a restart, until a line changes`() = runBlocking {
        // Commits the folder as it stands, so the edit below shows as a worktree change against
        // the suggested base; check fails on any non-zero git exit.
        listOf("init -q", "add -A", "-c user.name=T -c user.email=t@t commit -q -m one")
            .forEach { check(ProcessBuilder(listOf("git") + it.split(" ")).directory(stack.folder.toFile()).start().waitFor() == 0) }
        edit("prices.sum() + tax()", "prices.sum() + tax() + 1")
        val lines = ReviewContextRequest(git.info().suggestedBase!!, "WORKTREE", "src/shop/Cart.kt", "head", 4, 4)
        val disk = DiskCache(stack.dir.resolve("cache"))
        manager.registerCaches(CacheRegistry(), disk)
        val first = manager.reviewQuestions(lines).suggestions
        assertTrue(first.isNotEmpty())
        // A second call with the same lines gives the same suggestions while the counter stays at
        // 1.
        assertEquals(first to 1, manager.reviewQuestions(lines).suggestions to questionCalls)
        // The new manager has empty memory but the same disk directory, so its answer must come
        // from disk.
        val restarted = manager().apply { registerCaches(CacheRegistry(), disk) }
        assertEquals(first to 1, restarted.reviewQuestions(lines).suggestions to questionCalls)
        // Changing the line changes the key, so the next call asks the model again.
        edit("tax() + 1", "tax() + 2")
        manager.reviewQuestions(lines)
        assertEquals(2, questionCalls)
    }

    @Test
    fun `edit_file and create_file write with edits on and are refused with edits off`() = runBlocking {
        // Each "call <tool> <json>" line in the question is expected to become a tool call in the
        // turn.
        val calls = "call edit_file {\"file\":\"src/shop/Cart.kt\",\"old_text\":\"prices.size\",\"new_text\":\"prices.size * 2\"}\n" +
            "call create_file {\"file\":\"src/shop/Tax.kt\",\"text\":\"package shop\\n\"}"
        val cards = ask("Double the tax\n$calls", edits = true).mapNotNull { it.widget }
        assertTrue(Files.readString(cart).contains("prices.size * 2") && Files.exists(stack.folder.resolve("src/shop/Tax.kt")))
        assertEquals(setOf("Edited src/shop/Cart.kt", "Created src/shop/Tax.kt"), cards.map { it.title }.toSet())
        // The Edited card's "inserted" data holds the changed line with its indentation.
        assertEquals(listOf("    fun tax() = prices.size * 2"), cards.first { it.title.startsWith("Edited") }.data["inserted"])

        // Same calls with "* 3" and Vat.kt and edits left off: Cart.kt keeps "* 2" and Vat.kt is
        // never created.
        val off = ask("Triple it\n" + calls.replace("* 2", "* 3").replace("Tax.kt", "Vat.kt")).mapNotNull { it.toolCall }
        assertTrue(Files.readString(cart).contains("prices.size * 2\n") && !Files.exists(stack.folder.resolve("src/shop/Vat.kt")))
        // Only completed calls have a non-null successful, and both file tools are expected to
        // report false.
        assertEquals(listOf(false, false), off.filter { it.name.endsWith("_file") && it.successful != null }.map { it.successful })
    }
}
