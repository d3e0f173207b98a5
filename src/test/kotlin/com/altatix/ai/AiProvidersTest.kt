/*
 * Tests provider setup, keys, model lists, usage reporting and coding-CLI providers against a
 * fresh TestStack. Most tests build their own DefaultAiManager over a separate settings folder in
 * the stack's directory, so saved preferences and keys stay separate. The rest of the stack is
 * shared, and usage is recorded in the stack's database. Failures are checked by the `code` of the
 * AiFailure thrown.
 */
package com.altatix.ai

import com.altatix.TestStack
import com.altatix.ai.session.SessionStep
import com.altatix.ai.usage.Sent
import com.altatix.ai.usage.asAgent
import com.altatix.assistant.DefaultAiManager
import com.altatix.assistant.chat.ChatEngine
import com.altatix.client.request.ChatRequest as Question
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AiProvidersTest {
    /**
     * JUnit makes a new instance for each test method by default, so every test gets its own stack
     * and temporary directory.
     */
    private val stack = TestStack()

    @AfterEach
    fun close() = stack.close()

    /** A manager over its own settings file in [name], or without a credentials store. */
    private fun manager(name: String?, env: Map<String, String> = emptyMap()): Pair<DefaultAiManager, AiCredentials?> {
        val credentials = name?.let { AiCredentials(stack.dir.resolve(it), env) }
        // Without a name the models still need credentials, so they read an unused "none" folder.
        // The manager then gets null, which makes every settings change refused as not editable.
        val models = ProviderModels(credentials ?: AiCredentials(stack.dir.resolve("none"), env), stack.usage, { stack.folder })
        return DefaultAiManager(
            models, stack.workspace, stack.conversations, stack.events, stack.engine, stack.usage, stack.agents,
            stack.memory, credentials,
        ) to credentials
    }

    /** A manager choosing the stand-in server as its local model. */
    private fun local() = manager("local").also { it.second!!.savePreferences(null, null, "local", stack.server.endpoint + "/") }.first

    /**
     * Runs the block on the calling thread, expects an AiFailure, and compares its code with
     * [code].
     */
    private fun refused(code: String, block: suspend () -> Unit) =
        assertEquals(code, assertThrows<AiFailure> { runBlocking { block() } }.code)

    private fun request(question: String) =
        ChatRequest.builder().messages(SystemMessage.from("Answer about the folder."), UserMessage.from(question)).build()

    @Test
    fun `AI is off until a provider is chosen, then the local stand-in answers and each call is recorded`() = runBlocking {
        // "fresh" has no saved settings, so AI starts off with no provider chosen.
        val manager = manager("fresh").first
        val off = manager.status()
        assertFalse(off.available)
        assertNull(off.providerId)
        assertEquals(listOf("gemini", "claude", "codex", "local"), off.providers.map { it.id })
        // "Ollama" is normalised to the "local" provider, which counts as unmetered.
        val on = manager.savePreferences("stand-in-small", null, "Ollama", stack.server.endpoint)
        assertEquals(listOf(true, "local", "stand-in-small", stack.server.endpoint, true), listOf(on.available, on.providerId, on.model, on.endpoint, on.unmetered))

        // A second ProviderModels over the same folder expects the saved preferences to be read
        // back from disk.
        val models = ProviderModels(AiCredentials(stack.dir.resolve("fresh"), emptyMap()), stack.usage, { stack.folder })
        val answer = asAgent("assistant", "turn-1") { models.chat("title", request("Where is tax added?\nmore")) }
        // The answer is expected to be the user message's first line, "more" dropped.
        assertEquals("Where is tax added?", answer.aiMessage().text())
        val call = stack.usage.turnCalls("turn-1").single()
        // `chat` is not a streamed round, so the recorded round is null; the agent and turn come
        // from `asAgent`.
        assertEquals(listOf("title", "local", "local/stand-in-small", "assistant", null, true), listOf(call.purpose, call.provider, call.model, call.agent, call.round, call.ok))
        assertTrue(call.inputTokens > 0 && call.sent.instructions > 0 && call.sent.total > 0, call.toString())
        assertNull(call.costUsd)
        // A call made inside `asHousekeeping` is expected to be recorded under agent
        // "housekeeping" rather than "assistant".
        assertEquals("housekeeping", asHousekeeping { models.chat("summary", request("Fold")); stack.usage.calls(Instant.EPOCH).first().agent })
    }

    @Test
    fun `a saved key is shown by its hint, survives a restart and is removed`() = runBlocking {
        val (manager, _) = manager("keys")
        val saved = manager.saveKey("AIza-secret-1234", "gemini-2.5-pro", "Google")
        // The key hint is an ellipsis plus the key's last four characters, here "…1234"; a Gemini
        // model counts as priced.
        assertEquals(listOf(true, "gemini", "gemini-2.5-pro", "…1234", true, "saved", true), listOf(saved.available, saved.providerId, saved.model, saved.keyHint, saved.keySaved, saved.keySource, saved.priced))
        // A new AiCredentials over "keys" stands in for a restart: the key must come back from
        // disk.
        assertEquals("AIza-secret-1234", AiCredentials(stack.dir.resolve("keys"), emptyMap()).apiKey("gemini"))
        val removed = manager.removeKey()
        assertFalse(removed.keySaved)
        assertFalse(removed.available)
        assertNull(removed.keyHint)
    }

    @Test
    fun `without a credentials store nothing is saved, and an unknown provider or level is refused`() {
        val (bare, _) = manager(null)
        refused("AI_KEY_NOT_EDITABLE") { bare.saveKey("k", null, "gemini") }
        refused("AI_KEY_NOT_EDITABLE") { bare.savePreferences(null, "low", "gemini", null) }
        refused("AI_KEY_NOT_EDITABLE") { bare.removeKey() }
        val (manager, _) = manager("prefs")
        refused("AI_SETTING_INVALID") { manager.savePreferences(null, null, "mistral", null) }
        refused("AI_SETTING_INVALID") { manager.savePreferences(null, "extreme", null, null) }
        // An endpoint with no scheme is refused, as are an unknown provider ("mistral") and an
        // unknown thinking level ("extreme").
        refused("AI_SETTING_INVALID") { manager.savePreferences(null, null, null, "localhost:11434") }
    }

    @Test
    fun `models come from the local server, else from the built-in list, and an unknown provider is refused`() = runBlocking {
        val manager = local()
        val local = manager.models("local")
        // Only "local" lists models from the server; the other providers answer from the built-in
        // list with a non-null `asOf`.
        assertEquals(listOf("provider", listOf("stand-in-small", "stand-in-large")), listOf(local.source, local.models.map { it.id }))
        for (provider in listOf("gemini", "Claude Code", "codex")) {
            val list = manager.models(provider)
            assertEquals("built-in", list.source)
            assertTrue(list.asOf != null && list.models.isNotEmpty(), list.toString())
        }
        refused("AI_SETTING_INVALID") { manager.models("mistral") }
    }

    @Test
    fun `local models are listed at the stand-in and none where nothing listens`() = runBlocking {
        val manager = local()
        val listed = manager.localModels(null)
        assertEquals(stack.server.endpoint to listOf("stand-in-small", "stand-in-large"), listed.endpoint to listed.models)
        // Binding port 0 and closing the socket at once yields a loopback port nothing listens on.
        val closed = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val nothing = manager.localModels("http://127.0.0.1:$closed/v1")
        // Nothing listening is not an error: the endpoint is echoed back with an empty list.
        assertEquals("http://127.0.0.1:$closed/v1" to emptyList<String>(), nothing.endpoint to nothing.models)
    }

    @Test
    fun `usage reports totals, failures and turns, costliest by input plus output, null rounds last`() = runBlocking {
        val now = Instant.now()
        fun call(turn: String?, round: Int?, model: String, input: Long, output: Long, ok: Boolean = true, purpose: String = "chat", ago: Long = 0) =
            stack.usage.record(
                purpose, model.substringBefore('/'), model, null, "assistant", turn, round, input, output, latencyMs = 100,
                ok = ok, failure = "timeout".takeUnless { ok }, failureLog = "req-7".takeUnless { ok }, sent = Sent(10, 20, 30, 2, 240),
                at = now.minusSeconds(ago),
            )
        // Gemini Flash at 1,000,000 input tokens costs 0.30, so input is priced at 0.30 per
        // million tokens.
        val priced = call("heavy-input", null, "gemini/gemini-2.5-flash", 1_000_000, 0, purpose = "title", ago = 30)
        call("heavy-input", 2, "gemini/gemini-2.5-flash", 1000, 10, ago = 10)
        call("heavy-input", 1, "gemini/gemini-2.5-flash", 1000, 10, ago = 20)
        // The "local" calls have no price, which makes 2 of the 5 calls unpriced.
        call("heavy-both", 1, "local/stand-in", 600_000, 900_000, ago = 50)
        call("heavy-both", 2, "local/stand-in", 1, 0, ok = false, ago = 40)
        assertEquals(0.30, priced.costUsd!!, 1e-9)

        val report = stack.manager.usage(7)
        // Only the first call's purpose is "title", so 4 of the 5 calls are "chat".
        assertEquals(listOf(5, 2, 4), listOf(report.totals.calls, report.totals.unpricedCalls, report.byPurpose.first { it.key == "chat" }.calls))
        // Each of the two later Flash calls costs 1000 × 0.30/1e6 + 10 × 2.50/1e6 = 0.000325, so
        // the total is 0.30 + 0.00065 = 0.30065.
        assertEquals(0.30 + 2 * (1000 * 0.30 + 10 * 2.50) / 1e6, report.totals.costUsd, 1e-9)
        assertEquals(setOf("gemini/gemini-2.5-flash", "local/stand-in"), report.byModel.map { it.key }.toSet())
        assertEquals(listOf("assistant" to 1), report.byAgent.map { it.agent to it.failures })
        assertEquals(5, report.daily.sumOf { it.calls })

        val failed = stack.manager.usageFailures("assistant", 7).single()
        // The failed call keeps its failure kind, log reference and round, and the model is shown
        // without its provider prefix.
        assertEquals(listOf("timeout", "req-7", 2, "stand-in"), listOf(failed.failureKind, failed.failureLog, failed.round, failed.model))

        val costliest = stack.manager.usageTurns("assistant", 7, costliest = true).turns
        // By input plus output, heavy-both has 600,000 + 900,000 + 1 = 1,500,001 tokens and
        // heavy-input 1,002,020, so heavy-both comes first.
        assertEquals(listOf("heavy-both", "heavy-input"), costliest.map { it.turnId })
        // heavy-input's rounds come out 1, 2, then the null round, although the null-round call
        // was recorded first.
        assertEquals(listOf(1, 2, null), costliest[1].rounds.map { it.round })
        // Without `costliest` the order flips: heavy-input's latest call was 10 s ago, while
        // heavy-both's was 40 s ago.
        assertEquals(listOf("heavy-input", "heavy-both"), stack.manager.usageTurns("assistant", 7, costliest = false).turns.map { it.turnId })
    }

    @Test
    fun `provider names and aliases normalise to an id`() {
        val names = listOf("Gemini", " google ", "Claude Code", "claude_code", "ANTHROPIC", "OpenAI", "codex", "LM Studio", "local", "mistral", "")
        // Aliases map to ids regardless of case and surrounding spaces; "LM Studio" maps to
        // "local" and "OpenAI" to "codex". Unknown names and the empty string give null.
        assertEquals(listOf("gemini", "gemini", "claude", "claude", "claude", "codex", "codex", "local", "local", null, null), names.map { AiSettings.provider(it) })
    }

    @Test
    fun `a key from the environment is used until one is saved`() {
        val credentials = AiCredentials(stack.dir.resolve("env"), mapOf("GEMINI_API_KEY" to "env-key-9876"))
        val status = credentials.savePreferences(null, null, "gemini", null)
        // A key read from the environment names its variable as the source, shows a hint, and is
        // not counted as saved.
        assertEquals(listOf(true, "environment (GEMINI_API_KEY)", "…9876", false), listOf(status.available, status.keySource, status.keyHint, status.keySaved))
        assertEquals("env-key-9876", credentials.settings().apiKey)
        // `apiKey` returns only a saved key, so it is null while the key comes from the
        // environment.
        assertNull(credentials.apiKey("gemini"))
        credentials.save("saved-key-1111", null, "gemini")
        // A saved key replaces the environment key in the settings.
        assertEquals("saved-key-1111", credentials.settings().apiKey)
    }

    @Test
    fun `a coding CLI reads the folder itself and its reads and steps are reported`() = runBlocking {
        Files.writeString(stack.folder.resolve("NOTES.md"), "# Notes\nThe cart sums prices.\n")
        // Puts `stubs/bin` first on PATH, so "claude" and "codex" are found there.
        val path = Path.of("stubs/bin").toAbsolutePath().toString() + ":" + System.getenv("PATH")
        for (cli in listOf("claude", "codex")) {
            val credentials = AiCredentials(stack.dir.resolve(cli), mapOf("PATH" to path))
            credentials.savePreferences(null, null, cli, null)
            val models = ProviderModels(credentials, stack.usage, { stack.folder })
            assertTrue(models.settings.readsFolder)
            val reads = mutableListOf<FolderRead>()
            val steps = mutableListOf<SessionStep>()
            val text = StringBuilder()
            // `readingFolder` collects the folder reads the CLI reports while this stream runs.
            val answer = readingFolder(stack.folder, { reads += it }) {
                models.stream("chat", request("What does NOTES.md say?"), "cli-$cli", 1, { text.append(it) }, { steps += it })
            }
            assertEquals("NOTES.md: # Notes", answer.aiMessage().text(), cli)
            assertEquals(answer.aiMessage().text(), text.toString())
            // The first stream reports no steps, but a second one under turn "cli-<name>-steps" is
            // expected to report at least one tool step.
            assertEquals(emptyList<SessionStep>(), steps)
            models.stream("chat", request("What does NOTES.md say?"), "cli-$cli-steps", 1, {}, { steps += it })
            assertTrue(steps.any { it.kind == "tool" }, steps.toString())
            // `toRealPath` resolves symbolic links in the temporary path, so the comparison uses
            // the same form of the path as the reported read.
            val notes = stack.folder.toRealPath().resolve("NOTES.md").toString()
            assertTrue(reads.any { it.text.endsWith(notes) }, reads.toString())
            val call = stack.usage.turnCalls("cli-$cli").single()
            // The streamed call is recorded under the CLI's provider id with round 1.
            assertEquals(listOf(cli, 1, true), listOf(call.provider, call.round, call.ok))
            assertTrue(call.inputTokens > 0)

            // A turn shows each step once: every started call completes, and no sentence is both text and status.
            val engine = ChatEngine(models, stack.workspace, stack.conversations, stack.events, stack.usage, stack.memory)
            val manager = DefaultAiManager(models, stack.workspace, stack.conversations, stack.events, engine, stack.usage, stack.agents, stack.memory, credentials)
            val events = manager.follow(manager.ask(Question("What does NOTES.md say?")), 0).map { it.second }.toList()
            stack.until { manager.activeTurns == 0 }
            val calls = events.filter { it.toolCall != null }.groupBy({ it.toolCall!!.id }, { it.type })
            // Groups events by tool call id; each call must produce exactly one started and one
            // completed event, in that order, and at least one call must exist.
            assertTrue(calls.values.all { it == listOf("tool_call_started", "tool_call_completed") } && calls.isNotEmpty(), calls.toString())
            val said = events.filter { it.type == "text" }.map { it.text }
            assertTrue(events.none { it.type == "status" && it.text in said }, events.toString())
        }
    }
}
