/*
 * Runs a coding CLI as a child process in the folder, writes the prompt to its standard input and
 * closes it, then reads its merged output line by line. Each JSON object line updates the run's
 * state (answer, error, token counts) and forwards sentences and tool uses to the callbacks.
 * Non-JSON lines are kept as a short log. Once the process exits, the last answer becomes a
 * ChatResponse with STOP; with no answer, the run fails with the reported error or the log. The
 * fields are never reset, so each run needs a new instance.
 */
package com.altatix.ai

import com.altatix.ai.session.SessionStep
import com.altatix.client.Json
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason
import dev.langchain4j.model.output.TokenUsage
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.future.await
import tools.jackson.databind.JsonNode

/**
 * One run of a coding CLI in [folder]: `claude -p --output-format stream-json` or `codex exec --json`, the prompt
 * on standard input. Each JSON line it prints is mapped: a sentence goes to [onStep] and [onRead] as "said", a
 * tool it uses to [onStep] and [onRead] as a read, the final answer to [onText].
 */
internal class CodingCli(
    private val name: String,
    private val program: Path,
    private val folder: Path,
    private val onRead: (FolderRead) -> Unit,
    private val onStep: (SessionStep) -> Unit,
    private val onText: (String) -> Unit,
) {
    /**
     * A later answer overwrites an earlier one, so the last one reported is returned.
     */
    private var answer: String? = null
    private var error: String? = null
    private var input = 0L
    private var output = 0L
    /**
     * The log keeps at most the last 20 non-JSON lines, each cut to 500 characters, for the
     * failure message.
     */
    private val log = ArrayDeque<String>()

    suspend fun run(model: String, thinking: String?, prompt: String): ChatResponse {
        // Only the name "claude" selects these flags; any other name gets the exec command. Tools
        // are limited to Read, Glob, Grep and LS, and --model is added only when the model is
        // non-empty.
        val command = if (name == "claude") {
            listOf(program.toString(), "-p", "--output-format", "stream-json", "--verbose", "--allowedTools", "Read,Glob,Grep,LS") +
                listOf("--model", model).takeIf { model.isNotEmpty() }.orEmpty()
        } else {
            // This runs with a read-only sandbox. A null thinking level adds no reasoning-effort
            // setting.
            listOf(program.toString(), "exec", "--json", "--sandbox", "read-only", "--skip-git-repo-check") +
                listOf("-m", model).takeIf { model.isNotEmpty() }.orEmpty() +
                listOf("-c", "model_reasoning_effort=$thinking").takeIf { thinking != null }.orEmpty() + "-"
        }
        // Standard error is merged into standard output, so error text also reaches line() and
        // ends up in the log.
        val process = ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start()
        try {
            // The blocking writes and reads run on the IO dispatcher's threads, so the coroutine
            // suspends instead of blocking, and the callbacks are invoked from that thread.
            // Closing standard input after the prompt ends the input before output is read.
            val exit = CompletableFuture.supplyAsync({
                process.outputStream.use { it.write(prompt.toByteArray()) }
                process.inputStream.bufferedReader().forEachLine(::line)
                process.waitFor()
            }, Dispatchers.IO.asExecutor()).await()
            // The exit code only appears in the message. A run that exits non-zero but reported an
            // answer still succeeds.
            val text = answer ?: throw AiFailure(
                "AI_PROVIDER_FAILED",
                "$name gave no answer (exit $exit): ${error ?: log.joinToString("\n").ifEmpty { "no output" }}",
            )
            onText(text)
            // The summed token counts are narrowed to Int for TokenUsage.
            return ChatResponse.builder().aiMessage(AiMessage.from(text)).tokenUsage(TokenUsage(input.toInt(), output.toInt()))
                .finishReason(FinishReason.STOP).modelName(model).build()
        } finally {
            // This runs on failure or cancellation as well, so a process that is still running is
            // killed.
            if (process.isAlive) process.destroyForcibly()
        }
    }

    private fun line(line: String) {
        // Lines that do not parse, or that parse to something other than a JSON object, go to the
        // log instead.
        val event = runCatching { Json.mapper.readTree(line) }.getOrNull()?.takeIf { it.isObject } ?: run {
            log.addLast(line.take(500))
            // When the log passes 20 lines, the oldest line is dropped.
            if (log.size > 20) log.removeFirst()
            return
        }
        // Event types not listed here are ignored.
        when (event.path("type").asString("")) {
            // claude stream-json
            "assistant" -> event.path("message").path("content").forEach { block ->
                when (block.path("type").asString("")) {
                    "text" -> said(block.path("text").asString(""))
                    "tool_use" -> tool(block.path("id").asString(""), block.path("name").asString(""), block.path("input"))
                }
            }
            "result" -> {
                // An error result sets error, and any other result becomes the answer. Usage
                // counts are added in both cases.
                if (event.path("is_error").asBoolean(false)) error = event.path("result").asString("") else answer = event.path("result").asString("")
                tokens(event.path("usage"))
            }
            // codex exec --json
            "item.started" -> event.path("item").takeIf { it.path("type").asString("") == "command_execution" }?.let {
                // A command run is reported as the tool "shell" with the whole item as its
                // arguments, so tool() reads its "command" field.
                tool(it.path("id").asString(""), "shell", it)
            }
            "item.completed" -> event.path("item").takeIf { it.path("type").asString("") == "agent_message" }?.let {
                // Each agent message replaces the answer, so the last one becomes the final
                // answer.
                answer = it.path("text").asString("")
                said(answer!!)
            }
            "turn.completed" -> tokens(event.path("usage"))
            "turn.failed", "error" -> error = event.path("error").path("message").asString(event.path("message").asString(""))
        }
    }

    private fun said(text: String) {
        // Blank text is reported to neither callback.
        if (text.isBlank()) return
        onStep(SessionStep("said", text))
        onRead(FolderRead("said", text))
    }

    /** A tool the CLI uses: Read is a file read, Glob/LS a listing, Grep a search, anything else a shell step. */
    private fun tool(id: String, tool: String, args: JsonNode) {
        // The step carries the raw JSON arguments. The read below keeps only one field of them.
        onStep(SessionStep("tool", args.toString(), id, tool))
        // For example, Grep with {"pattern":"foo"} becomes FolderRead("search", "foo"). A tool
        // without a "command" field is reported with its tool name.
        val read = when (tool) {
            "Read" -> FolderRead("file", args.path("file_path").asString(""))
            "Glob" -> FolderRead("list", args.path("pattern").asString(""))
            "LS" -> FolderRead("list", args.path("path").asString(""))
            "Grep" -> FolderRead("search", args.path("pattern").asString(""))
            else -> FolderRead("shell", args.path("command").asString(tool))
        }
        onRead(read)
    }

    private fun tokens(usage: JsonNode) {
        // Tokens read from the cache are counted as input, added to the regular input tokens.
        input += usage.path("input_tokens").asLong(0) + usage.path("cache_read_input_tokens").asLong(0)
        output += usage.path("output_tokens").asLong(0)
    }
}
