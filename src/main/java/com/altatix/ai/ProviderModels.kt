/*
 * Routes each model call by the provider in the current settings: gemini goes through Google's
 * API, local through an OpenAI-compatible endpoint, and any other provider through a CodingCli run
 * in a folder. Settings are read from the credentials on every call, and the per-turn ModelChoice
 * is laid on top. choosing() returns a new instance that shares the credentials, the usage
 * recorder and the folder. The coroutine context steers each call: a ReadingFolder element sets
 * the CLI's folder and read callback, while Housekeeping and AgentTag elements decide how usage is
 * tagged. Every call is recorded, successful or failed, and every failure other than cancellation
 * surfaces as an AiFailure.
 */
package com.altatix.ai

import com.altatix.ai.session.SessionStep
import com.altatix.ai.usage.AgentTag
import com.altatix.ai.usage.Sent
import com.altatix.ai.usage.UsageRecorder
import com.altatix.client.Json
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import dev.langchain4j.model.googleai.GeminiThinkingConfig
import dev.langchain4j.model.googleai.GoogleAiGeminiChatModel
import dev.langchain4j.model.googleai.GoogleAiGeminiStreamingChatModel
import dev.langchain4j.model.openai.OpenAiChatModel
import dev.langchain4j.model.openai.OpenAiStreamingChatModel
import dev.langchain4j.model.openai.OpenAiTokenUsage
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.Duration
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The [AiModels] that routes by the chosen provider: `gemini` through Google's API with the key, `local`
 * through an OpenAI-compatible endpoint, `claude` and `codex` by running the installed CLI in the open
 * [folder]. Settings come from [credentials]; every call is recorded by [usage].
 */
class ProviderModels private constructor(
    private val credentials: AiCredentials,
    private val usage: UsageRecorder,
    private val choice: ModelChoice,
    private val folder: () -> Path?,
) : AiModels {
    /**
     * This public constructor starts with no per-turn choice, so the saved settings apply
     * unchanged.
     */
    constructor(credentials: AiCredentials, usage: UsageRecorder, folder: () -> Path?) : this(credentials, usage, ModelChoice.NONE, folder)

    /**
     * A chosen model replaces the main model and drops the light model. Example: claude saved with
     * no model gives "sonnet" and light "haiku"; choosing "opus" gives "opus" and no light model.
     */
    override val settings: AiSettings
        get() = credentials.settings().let { s ->
            s.copy(
                model = choice.model ?: s.model,
                lightModel = s.lightModel.takeIf { choice.model == null },
                thinking = choice.thinking ?: s.thinking,
            )
        }

    override fun status(): AiStatus = credentials.status()

    /**
     * Thinking is trimmed and lowercased before it is checked, and a blank model becomes null,
     * meaning the saved default.
     */
    override fun choosing(choice: ModelChoice): AiModels {
        val thinking = choice.thinking?.trim()?.lowercase()?.ifEmpty { null }
        if (thinking != null && thinking !in AiSettings.THINKING) {
            throw AiFailure("AI_SETTING_INVALID", "The thinking level is one of: ${AiSettings.THINKING.joinToString()}.")
        }
        return ProviderModels(credentials, usage, ModelChoice(choice.model?.trim()?.ifEmpty { null }, thinking), folder)
    }

    /**
     * Non-streaming calls pass no round and no text callback, so call() takes the blocking path.
     */
    override suspend fun chat(purpose: String, request: ChatRequest, turnId: String?): ChatResponse =
        call(purpose, request, turnId, null, null) {}

    override suspend fun stream(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
        round: Int,
        onText: (String) -> Unit,
        onStep: (SessionStep) -> Unit,
    ): ChatResponse = call(purpose, request, turnId, round, onText, onStep)

    /** The endpoint (the saved one when null) and the model ids its `/models` lists; none when it cannot be asked. */
    fun localModels(endpoint: String?): Pair<String, List<String>> {
        // A non-blank argument wins over the saved endpoint. With neither, the result is ("",
        // empty) and no request is sent.
        val base = endpoint?.trim()?.trimEnd('/')?.ifEmpty { null } ?: credentials.settings().endpoint ?: return "" to emptyList()
        // A network error, a non-200 status or unexpected JSON all yield an empty id list instead
        // of throwing.
        val ids = runCatching {
            val request = HttpRequest.newBuilder(URI.create("$base/models")).timeout(Duration.ofSeconds(5)).build()
            val response = HTTP.send(request, HttpResponse.BodyHandlers.ofString())
            check(response.statusCode() == 200) { "HTTP ${response.statusCode()}" }
            Json.mapper.readTree(response.body()).path("data").map { it.path("id").asString("") }
        }.getOrDefault(emptyList())
        return base to ids
    }

    private suspend fun call(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
        round: Int?,
        onText: ((String) -> Unit)?,
        onStep: (SessionStep) -> Unit,
    ): ChatResponse {
        // Settings are read once, so the whole call uses one provider, model and key.
        val s = settings
        if (!s.available) throw AiFailure("AI_OFF", "AI is off. Pick a provider in the app's AI settings.")
        val context = currentCoroutineContext()
        val chores = context[Housekeeping] != null
        val tag = context[AgentTag]
        // Only local can have an empty model here. The blocking `/models` request runs
        // interruptibly on IO, and its first id is used; if none is listed, the call fails with
        // AI_OFF.
        val model = s.model.ifEmpty {
            if (s.provider != "local") "" else runInterruptible(Dispatchers.IO) { localModels(null).second.firstOrNull() }
                ?: throw AiFailure("AI_OFF", "The local server at ${s.endpoint} lists no model.")
        }
        // The size estimate is taken before the call, so a failed call is recorded with it too.
        val sent = sent(request)
        val started = System.nanoTime()
        // Housekeeping is recorded as the agent "housekeeping" with no round; otherwise the tag's
        // agent is used, or "app". Cached tokens are only known from OpenAI usage, and the model
        // is stored as "provider/model", such as "gemini/gemini-2.5-flash".
        fun record(response: ChatResponse?, failure: Exception?) {
            val tokens = response?.tokenUsage()
            usage.record(
                purpose = purpose, provider = s.provider, model = "${s.provider}/$model", thinking = s.thinking,
                agent = if (chores) "housekeeping" else tag?.agent ?: "app",
                turnId = turnId ?: tag?.turnId, round = round.takeUnless { chores },
                inputTokens = tokens?.inputTokenCount()?.toLong() ?: 0,
                outputTokens = tokens?.outputTokenCount()?.toLong() ?: 0,
                cachedTokens = (tokens as? OpenAiTokenUsage)?.inputTokensDetails()?.cachedTokens()?.toLong() ?: 0,
                latencyMs = (System.nanoTime() - started) / 1_000_000,
                ok = failure == null,
                failure = failure?.let { (it as? AiFailure)?.code ?: it::class.simpleName },
                failureLog = failure?.message?.take(2_000),
                sent = sent,
            )
        }
        try {
            val response = when (s.provider) {
                "gemini", "local" -> {
                    val key = s.apiKey
                    // With no text callback the call uses the blocking model interruptibly; with
                    // one, it uses the streaming model.
                    if (onText == null) runInterruptible(Dispatchers.IO) { plain(s, model, key).chat(request) }
                    else streamed(streaming(s, model, key), request, onText)
                }
                else -> {
                    // A folder set through readingFolder() takes precedence over the open folder.
                    val reading = context[ReadingFolder]
                    val dir = reading?.folder ?: folder()
                        ?: throw AiFailure("AI_NO_WORKSPACE", "Open a folder first: ${s.provider} reads it.")
                    val program = credentials.program(s.provider)
                        ?: throw AiFailure("AI_OFF", "`${s.provider}` is not installed.")
                    // Each step is reported once: to the folder's onRead while it is read, else to onStep.
                    CodingCli(s.provider, program, dir, reading?.onRead ?: {}, if (reading == null) onStep else { _ -> }, onText ?: {})
                        .run(model, s.thinking, prompt(request))
                }
            }
            record(response, null)
            return response
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The failure is recorded first. An AiFailure passes through unchanged, and any other
            // exception is wrapped as AI_PROVIDER_FAILED.
            record(null, e)
            throw e as? AiFailure ?: AiFailure("AI_PROVIDER_FAILED", "The model call failed: ${e.message ?: e::class.simpleName}")
        }
    }

    /**
     * Any provider other than gemini reaching this point is local, served by the OpenAI-compatible
     * builder. Without a key, the fixed string "local" is sent, and the thinking level is passed
     * as the reasoning effort verbatim.
     */
    private fun plain(s: AiSettings, model: String, key: String?): ChatModel = when (s.provider) {
        "gemini" -> GoogleAiGeminiChatModel.builder().apiKey(key).modelName(model).timeout(TIMEOUT)
            .apply { budget(s.thinking)?.let { thinkingConfig(it) } }.build()
        else -> OpenAiChatModel.builder().baseUrl(s.endpoint).apiKey(key ?: "local").modelName(model).timeout(TIMEOUT)
            .apply { s.thinking?.let { reasoningEffort(it) } }.build()
    }

    private fun streaming(s: AiSettings, model: String, key: String?): StreamingChatModel = when (s.provider) {
        "gemini" -> GoogleAiGeminiStreamingChatModel.builder().apiKey(key).modelName(model).timeout(TIMEOUT)
            .apply { budget(s.thinking)?.let { thinkingConfig(it) } }.build()
        else -> OpenAiStreamingChatModel.builder().baseUrl(s.endpoint).apiKey(key ?: "local").modelName(model).timeout(TIMEOUT)
            .apply { s.thinking?.let { reasoningEffort(it) } }.build()
    }

    /**
     * Thinking levels map to token budgets, so "medium" gives 8,192 and "none" gives 0. A null or
     * unknown level adds no thinking config.
     */
    private fun budget(thinking: String?): GeminiThinkingConfig? {
        val tokens = when (thinking) { "none" -> 0; "minimal" -> 512; "low" -> 1_024; "medium" -> 8_192; "high" -> 24_576; else -> return null }
        return GeminiThinkingConfig.builder().thinkingBudget(tokens).build()
    }

    /**
     * The isActive checks drop partial text after cancellation and prevent a second resume, which
     * would throw.
     */
    private suspend fun streamed(model: StreamingChatModel, request: ChatRequest, onText: (String) -> Unit): ChatResponse =
        suspendCancellableCoroutine { done ->
            model.chat(request, object : StreamingChatResponseHandler {
                override fun onPartialResponse(partial: String) { if (done.isActive) onText(partial) }
                override fun onCompleteResponse(response: ChatResponse) { if (done.isActive) done.resume(response) }
                override fun onError(error: Throwable) { if (done.isActive) done.resumeWithException(error) }
            })
        }

    companion object {
        /**
         * This timeout applies to each request of both the plain and the streaming builders.
         */
        private val TIMEOUT: Duration = Duration.ofMinutes(3)
        /**
         * The client is shared by every `/models` query and gives up connecting after five
         * seconds.
         */
        private val HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()

        /** The text of one message: its words, the tool calls it asks for, or a tool's result. */
        internal fun text(message: ChatMessage): String = when (message) {
            is SystemMessage -> message.text()
            is UserMessage -> message.contents().filterIsInstance<TextContent>().joinToString("\n") { it.text() }
            is AiMessage -> listOfNotNull(message.text()).plus(message.toolExecutionRequests().map { "${it.name()} ${it.arguments()}" })
                .joinToString("\n")
            is ToolExecutionResultMessage -> message.text()
            else -> message.toString()
        }

        /** The conversation as one prompt for a coding CLI; the last USER block is the question. */
        internal fun prompt(request: ChatRequest): String = buildString {
            // Each message becomes a labelled block. For example, a system "Be brief" followed by
            // a user "Hi" produces "INSTRUCTIONS:\nBe brief\n\nUSER:\nHi\n\n", and the closing
            // instruction is appended after the blocks.
            for (m in request.messages()) {
                val label = when (m) {
                    is SystemMessage -> "INSTRUCTIONS"
                    is UserMessage -> "USER"
                    is AiMessage -> "ASSISTANT"
                    is ToolExecutionResultMessage -> "TOOL RESULT (${m.toolName()})"
                    else -> "NOTE"
                }
                append(label).append(":\n").append(text(m)).append("\n\n")
            }
            append("Answer the last USER message from the files of the current folder. Read what you need; change nothing.")
        }

        /** What a request sends: token estimates (characters / 4) of instructions, history and tools, and its characters. */
        internal fun sent(request: ChatRequest): Sent {
            // Integer division truncates. For example, 400 instruction characters out of 1,000,
            // plus 2 tools taking 200 characters, gives Sent(100, 150, 50, 2, 1200).
            val instructions = request.messages().filterIsInstance<SystemMessage>().sumOf { it.text().length.toLong() }
            val all = request.messages().sumOf { text(it).length.toLong() }
            val tools = request.toolSpecifications().orEmpty()
            val toolChars = tools.sumOf { it.toString().length.toLong() }
            return Sent(instructions / 4, (all - instructions) / 4, toolChars / 4, tools.size, all + toolChars)
        }
    }
}
