/*
 * Builds the whole assistant stack on a throwaway project for tests: a temporary directory holds a
 * one-file Kotlin project and the data folder used by the database and credential store. Model
 * calls go to a ModelServer on a free local port, through a wrapper that records each request and
 * can switch AI off, change the history length or hold a round. The workspace, repositories,
 * engine, agents and manager share these same objects, so a test can inspect the database or the
 * recorded requests after asking. `ask` and `close` both wait until no turn is active.
 */
package com.altatix

import com.altatix.ai.AiCredentials
import com.altatix.ai.AiModels
import com.altatix.ai.ModelChoice
import com.altatix.ai.ProviderModels
import com.altatix.ai.session.SessionStep
import com.altatix.ai.usage.UsageRecorder
import com.altatix.assistant.DefaultAiManager
import com.altatix.assistant.agent.Agents
import com.altatix.assistant.agent.ChatAgent
import com.altatix.assistant.agent.DemoAgent
import com.altatix.assistant.chat.AfterAnswers
import com.altatix.assistant.chat.AppSchema
import com.altatix.assistant.chat.ChatEngine
import com.altatix.assistant.chat.ConversationRepository
import com.altatix.assistant.chat.TurnEvents
import com.altatix.assistant.memory.ChatMemory
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.request.ChatRequest
import com.altatix.client.response.ChatEvent
import com.altatix.sqlite.SqliteDatabase
import com.altatix.stubs.DemoStudio
import com.altatix.stubs.ModelServer
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import dev.langchain4j.model.chat.request.ChatRequest as ModelRequest

/** The assistant as the app joins it, on a small project, answered by the stand-in model server; each round's request kept in [sent]. */
class TestStack : AutoCloseable {
    /**
     * Holds both the project folder and the "data" folder, so `close` removes everything with one
     * recursive delete.
     */
    val dir: Path = Files.createTempDirectory("assistant-test")
    val folder: Path = dir.resolve("shop").also {
        Files.createDirectories(it.resolve("src/shop"))
        // `total` calls `tax` inside the same class, so the workspace index has a caller and a
        // callee to find.
        Files.writeString(it.resolve("src/shop/Cart.kt"), "package shop\n\nclass Cart(val prices: List<Int>) {\n    fun total() = prices.sum() + tax()\n\n    fun tax() = prices.size\n}\n")
    }
    /**
     * Port 0 lets the system choose a free port; the stack reads `server.endpoint` afterwards.
     */
    val server = ModelServer(0).also { it.start() }
    val db = SqliteDatabase(dir.resolve("data"), AppSchema.schema)
    val conversations = ConversationRepository(db)
    val memory = ChatMemory(db)
    val usage = UsageRecorder(db)
    val credentials = AiCredentials(dir.resolve("data"), emptyMap()).apply {
        // Points the "local" provider at the server before any manager exists, so AI is available
        // from the first request.
        savePreferences(model = "stand-in", thinking = null, provider = "local", endpoint = server.endpoint)
    }

    /** The settings' history, AI off, and rounds held until their turn stops. */
    @Volatile var history = 20
    @Volatile var off = false
    @Volatile var hold = false
    /**
     * Appended to from streaming coroutines while the test thread reads it, hence the
     * copy-on-write list.
     */
    val sent = CopyOnWriteArrayList<ModelRequest>()
    val models: AiModels = Watched(ProviderModels(credentials, usage, { folder }))
    val workspace = WorkspaceManager(folder)
    val events = TurnEvents()
    val after = AfterAnswers(models, conversations)
    val engine = ChatEngine(models, workspace, conversations, events, usage, memory, after = after)
    val agents = Agents(ChatAgent(workspace, memory, reads = ChatAgent.index(workspace)), DemoAgent(workspace, DemoStudio(folder)))
    val manager = DefaultAiManager(models, workspace, conversations, events, engine, usage, agents, memory, credentials, after = after)

    /**
     * Delegates everything to `inner` except settings, model choice and streaming, which it reads
     * or records through the fields above.
     */
    private inner class Watched(private val inner: AiModels) : AiModels by inner {
        override val settings get() = inner.settings.copy(available = !off, historyMessages = history)
        // Re-wraps the chosen models, so a per-request choice keeps the overridden settings and
        // the recording.
        override fun choosing(choice: ModelChoice): AiModels = Watched(inner.choosing(choice))
        override suspend fun stream(
            purpose: String, request: ModelRequest, turnId: String?, round: Int,
            onText: (String) -> Unit, onStep: (SessionStep) -> Unit,
        ): ChatResponse {
            // Recorded before the hold, so a held round still shows up in `sent`.
            sent += request
            // Suspends until the turn's coroutine is cancelled; a held round never reaches the
            // server.
            if (hold) awaitCancellation()
            return inner.stream(purpose, request, turnId, round, onText, onStep)
        }
    }

    /** Asks [message] and follows its turn to the end (bookkeeping included): its events. */
    suspend fun ask(message: String, conversationId: String? = null, context: ChatContextRequest? = null): List<ChatEvent> {
        val turn = manager.ask(ChatRequest(message, conversationId, context = context))
        // Follows from event 0, then waits for `activeTurns` to reach 0, because bookkeeping after
        // the answer can outlast the event flow.
        return manager.follow(turn, 0).map { it.second }.toList().also { until { manager.activeTurns == 0 } }
    }

    /** Waits up to ten seconds for [done]. */
    suspend fun until(done: suspend () -> Boolean) {
        // Polls every 20 ms; `withTimeout` throws after ten seconds, failing the test.
        withTimeout(10_000) { while (!done()) delay(20) }
    }

    override fun close() {
        // Waits for running turns before closing the server and deleting the directory, so no turn
        // is cut off mid-call by a closed server or a deleted database.
        runBlocking { until { manager.activeTurns == 0 } }
        server.close()
        dir.toFile().deleteRecursively()
    }
}
