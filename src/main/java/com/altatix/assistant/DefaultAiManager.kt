package com.altatix.assistant

import com.altatix.ai.AiCredentials
import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.ai.ModelChoice
import com.altatix.ai.ProviderModels
import com.altatix.ai.provider.ModelCatalog
import com.altatix.ai.usage.UsageRecorder
import com.altatix.assistant.agent.Agents
import com.altatix.assistant.chat.AfterAnswers
import com.altatix.assistant.chat.ChatEngine
import com.altatix.assistant.chat.Conversation
import com.altatix.assistant.chat.Disposition
import com.altatix.assistant.chat.ConversationRepository
import com.altatix.assistant.chat.Message
import com.altatix.assistant.chat.ReviewQuestions
import com.altatix.assistant.chat.Titles
import com.altatix.assistant.chat.Turn
import com.altatix.assistant.chat.TurnEvents
import com.altatix.assistant.memory.ChatMemory
import com.altatix.assistant.memory.Memory
import com.altatix.assistant.usage.failures
import com.altatix.assistant.usage.summary
import com.altatix.assistant.usage.turns as reportTurns
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.cache.DiskPolicy
import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryPolicy
import com.altatix.changes.ChangeManager
import com.altatix.client.Json
import com.altatix.client.request.ChatRequest
import com.altatix.client.request.MediaAttachment
import com.altatix.client.request.ReviewContextRequest
import com.altatix.client.response.AgentSkillResponse
import com.altatix.client.response.AgentToolResponse
import com.altatix.client.response.AgentTurnsResponse
import com.altatix.client.response.AiModelListResponse
import com.altatix.client.response.AiStatusResponse
import com.altatix.client.response.ChatAgentResponse
import com.altatix.client.response.ChatContextResponse
import com.altatix.client.response.ChatEvent
import com.altatix.client.response.ConversationDetailResponse
import com.altatix.client.response.ConversationResponse
import com.altatix.client.response.FailedCallResponse
import com.altatix.client.response.FollowUpsResponse
import com.altatix.client.response.LocalModelsResponse
import com.altatix.client.response.MemoryResponse
import com.altatix.client.response.UsageResponse
import com.altatix.workspace.WorkspaceManager
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs answer turns and serves settings, conversations, usage, agents and memory. The rule kept
 * here is at most one open turn per conversation.
 */
class DefaultAiManager(
    private val models: AiModels,
    private val workspace: WorkspaceManager,
    private val conversations: ConversationRepository,
    private val events: TurnEvents,
    private val engine: ChatEngine,
    private val usage: UsageRecorder,
    private val agents: Agents,
    private val memory: ChatMemory,
    private val credentials: AiCredentials? = null,
    private val review: ChangeManager? = null,
    private val after: AfterAnswers = AfterAnswers(models, conversations),
) : AiManager {

    /**
     * Running jobs by turn id. An entry is removed when its job completes.
     */
    private val running = ConcurrentHashMap<String, Job>()
    /**
     * The turn currently writing in each conversation, by conversation id.
     */
    private val byConversation = ConcurrentHashMap<String, String>()
    /**
     * Turn ids by client requestId, so a resubmitted request is not asked twice.
     */
    private val byRequest = RecentRequests()

    /** Where answer turns run; one that fails does not cancel the others. */
    private val turns = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Review questions, the same answers again. The key is the exact lines the
     * model was shown plus every instruction and the model asked, so an edit
     * anywhere asks again.
     */
    private val questionCache = KeptAnswers<List<String>>(
        turns,
        MemoryPolicy(MAX_CACHED_QUESTIONS, QUESTION_IDLE),
        { Json.mapper.writeValueAsBytes(it) },
        { Json.mapper.readValue(it, Array<String>::class.java).toList() },
    )

    /** Held while a message is checked and saved: two submissions must not pass the same check. */
    private val starting = Mutex()

    fun registerCaches(registry: CacheRegistry, disk: DiskCache?) {
        // The disk space exists only when a DiskCache is given. It is attached to the question
        // cache before being registered.
        disk?.space(QUESTION_SPACE, QUESTION_VERSION, DiskPolicy(QUESTION_DISK_IDLE))?.let {
            questionCache.keepOn(it)
            registry.register(it)
        }
        // The in-memory cache is registered whether or not a disk space was opened.
        registry.register("Review · suggested questions", questionCache)
        after.register(registry)
    }

    /** Turns in flight. */
    val activeTurns: Int get() = running.size

    /**
     * runInterruptible lets cancelling the caller interrupt the blocking status call.
     */
    override suspend fun status(): AiStatusResponse = runInterruptible(Dispatchers.IO) { models.status().toResponse() }

    override suspend fun saveKey(apiKey: String, model: String?, provider: String): AiStatusResponse {
        val store = credentials ?: throw AiFailure("AI_KEY_NOT_EDITABLE", "This build cannot save a key.")
        return store.save(apiKey, model, provider).toResponse()
    }

    override suspend fun savePreferences(
        model: String?,
        thinking: String?,
        provider: String?,
        endpoint: String?,
    ): AiStatusResponse {
        val store = credentials
            ?: throw AiFailure("AI_KEY_NOT_EDITABLE", "This build cannot save AI settings.")
        return store.savePreferences(model, thinking, provider, endpoint).toResponse()
    }

    override suspend fun models(provider: String): AiModelListResponse {
        // A provider is accepted if AiSettings.provider resolves it or if the name is exactly one
        // of PROVIDERS. Anything else is rejected with the list of valid names.
        val chosen = AiSettings.provider(provider)
            ?: provider.takeIf { it in AiSettings.PROVIDERS }
            ?: throw AiFailure("AI_SETTING_INVALID", "The provider is one of: ${AiSettings.PROVIDERS.joinToString()}.")
        // The provider's own saved key, else the settings' key when it belongs to this provider.
        val key = credentials?.apiKey(chosen) ?: models.settings.apiKey.takeIf { models.settings.provider == chosen }
        return runInterruptible(Dispatchers.IO) {
            ModelCatalog.list(
                chosen, key,
                local = { (models as? ProviderModels)?.localModels(null) ?: ("" to emptyList()) },
            ).toResponse()
        }
    }

    override suspend fun localModels(endpoint: String?): LocalModelsResponse {
        val routed = models as? ProviderModels
            ?: throw AiFailure("AI_KEY_NOT_EDITABLE", "This build cannot use a local model.")
        val (resolved, served) = runInterruptible(Dispatchers.IO) { routed.localModels(endpoint) }
        return LocalModelsResponse(resolved, served)
    }

    override suspend fun removeKey(): AiStatusResponse {
        val store = credentials ?: throw AiFailure("AI_KEY_NOT_EDITABLE", "This build cannot save a key.")
        return store.remove().toResponse()
    }

    override suspend fun conversations(): List<ConversationResponse> {
        // With no open folder there are no conversations to list.
        val root = workspace.root?.toString() ?: return emptyList()
        return runInterruptible(Dispatchers.IO) { conversations.list(root) }.map { it.response() }
    }

    // Under [starting], so a question being saved is never seen without its running turn.
    override suspend fun conversation(id: String): ConversationDetailResponse? = starting.withLock { withContext(Dispatchers.IO) {
        val conversation = conversations.byId(id) ?: return@withContext null
        var saved = conversations.messages(id)
        val streaming = byConversation[id]?.takeIf { events.isOpen(it) }
        val last = saved.lastOrNull()
        // This runs only when the last saved message is a question and no open event stream is
        // writing its answer.
        if (streaming == null && last != null && last.role == Message.USER) {
            // The last question has no answer and nothing is writing one: its turn was lost.
            // Record that it was interrupted, next to the question.
            conversations.insertOnce(
                Message(
                    id = last.turnId,
                    conversationId = id,
                    turnId = last.turnId,
                    role = Message.ASSISTANT,
                    content = "⚠️ This answer was interrupted before it finished (the app was closed or restarted). Ask again.",
                    disposition = Disposition.ERROR,
                    createdAt = last.createdAt + 1,
                ),
            )
            // The messages are read again so the response includes the note just inserted.
            saved = conversations.messages(id)
        }
        ConversationDetailResponse(conversation.response(), saved.map { engine.response(it) }, streaming, conversation.summary)
    } }

    override suspend fun deleteConversation(id: String) {
        // Stopping only cancels the turn and does not wait for it. The conversation is deleted
        // while the turn may still be winding down.
        byConversation[id]?.let { stop(it) }
        withContext(Dispatchers.IO) { conversations.delete(id) }
    }

    override suspend fun ask(request: ChatRequest): String {
        MediaAttachment.problem(request.attachments)?.let {
            throw AiFailure("AI_BAD_ATTACHMENT", it)
        }
        // The message is trimmed first, so whitespace alone counts as empty unless media is
        // attached.
        val question = request.message.trim().ifEmpty {
            // A question may be only the attached media.
            if (request.attachments.isNotEmpty()) "Please examine the attached media." else ""
        }
        if (question.isEmpty()) throw AiFailure("AI_EMPTY_MESSAGE", "Type a question first.")
        // The length limit applies to the trimmed text, or to the fallback prompt when only media
        // was sent.
        if (question.length > MAX_QUESTION) throw AiFailure("AI_MESSAGE_TOO_LONG", "That message is longer than $MAX_QUESTION characters.")
        if (!models.settings.available) throw AiFailure("AI_OFF", OFF_MESSAGE)
        val root = workspace.root?.toString()
            ?: throw AiFailure("AI_NO_WORKSPACE", "Open a folder first: there is no code to answer from.")

        // The busy check and the save happen under one lock. Otherwise a second submission could
        // pass the busy check before the first one wrote its message, and two questions would end
        // up waiting in one conversation.
        return starting.withLock { withContext(Dispatchers.IO) { start(request, question, root) } }
    }

    /** Checks, saves and launches one turn; called under [starting] on the IO dispatcher. */
    private fun start(request: ChatRequest, question: String, root: String): String {
        val requestId = request.requestId
        if (requestId != null) {
            // A repeated requestId returns the turn it already started, as long as events still
            // knows that turn. Once the turn is forgotten, the same requestId starts a new turn.
            byRequest[requestId]?.takeIf { events.known(it) }?.let { return it }
        }
        val now = System.currentTimeMillis()
        val agent = agents.of(request.agent)

        val conversationId = request.conversationId
        val conversation =
            if (conversationId != null) {
                conversations.byId(conversationId)
                    // A missing conversation is an error, not a new one.
                    ?: throw AiFailure("AI_CONVERSATION_NOT_FOUND", "That conversation no longer exists.")
            } else {
                Conversation(UUID.randomUUID().toString(), root, Titles.fallback(question), summary = null, summaryThrough = null, createdAt = now, updatedAt = now)
                    .also { conversations.create(it) }
            }

        // One answer at a time per conversation.
        if (byConversation[conversation.id]?.let(events::isOpen) == true) {
            // The busy check counts only turns whose event stream is still open, so a leftover
            // mapping to a closed stream does not block a new question.
            throw AiFailure("AI_TURN_IN_PROGRESS", "An answer is still being written in this conversation. Wait for it, or stop it.")
        }

        // The model and thinking level this turn asks for.
        val choice = ModelChoice(request.model, request.thinking)
        models.choosing(choice)

        // Strictly after the conversation's last message, so the order holds even if the clock went back.
        val asked = maxOf(now, (conversations.latest(conversation.id) ?: 0L) + 1)

        val turn = Turn(
            id = UUID.randomUUID().toString(),
            conversationId = conversation.id,
            question = question,
            context = request.context,
            askedAt = Instant.ofEpochMilli(asked),
            attachments = request.attachments,
            choice = choice,
            agent = agent,
        )
        // A question to any agent but chat records that agent on its context.
        val shown = engine.contextResponse(request.context).let {
            // The agent is compared by identity with agents.chat. A null context becomes an empty
            // ChatContextResponse so the agent id can still be recorded on it.
            if (agent === agents.chat) it else (it ?: ChatContextResponse()).copy(agent = agent.id)
        }
        conversations.insertOnce(
            Message(UUID.randomUUID().toString(), conversation.id, turn.id, Message.USER, question, context = shown, createdAt = asked, attachments = request.attachments),
        )
        conversations.touch(conversation.id)
        events.open(turn.id)
        events.publish(turn.id, ChatEvent("conversation", turn.id, conversation.response()))
        byConversation[conversation.id] = turn.id
        requestId?.let { byRequest[it] = turn.id }

        // Lazy, so the completion handler and the running entry are in place before the turn can finish.
        val job = turns.launch(CoroutineName("turn-${turn.id.take(8)}"), CoroutineStart.LAZY) { engine.run(turn) }
        job.invokeOnCompletion {
            // Every turn ends with a "done" event, whether it completed, failed or was stopped.
            events.publish(turn.id, ChatEvent("done", turn.id))
            running.remove(turn.id)
            // The two-argument remove clears the entry only while it still points at this turn, so
            // a finishing turn never unregisters a newer turn in the same conversation.
            byConversation.remove(conversation.id, turn.id)
        }
        // The job is stored before start so stop() can find it from the moment it runs.
        running[turn.id] = job
        job.start()
        return turn.id
    }

    override fun follow(turnId: String, after: Int?): Flow<Pair<Int, ChatEvent>> {
        // Without an event index, the flow replays from index 0.
        val flow = events.follow(turnId, after ?: 0)
            ?: throw AiFailure("AI_TURN_NOT_FOUND", "That answer is no longer available to follow. Open the conversation to see it.")
        return MappedFollowFlow(flow)
    }

    override fun canFollow(turnId: String): Boolean = events.known(turnId)

    override fun stop(turnId: String) {
        // An unknown or already finished turn id does nothing.
        running[turnId]?.cancel()
    }

    override suspend fun followUps(conversationId: String): FollowUpsResponse {
        // No model to ask, nothing is asked.
        if (!models.settings.available) return FollowUpsResponse(emptyList())
        val answer = after.of(conversationId)
        // A conversation with no stored answer gets no suggestions.
        return FollowUpsResponse(answer?.suggestions.orEmpty())
    }

    override suspend fun reviewQuestions(context: ReviewContextRequest): FollowUpsResponse {
        // Quiet answers: no review to read from, no model, no selected file, and a model that
        // has nothing useful to say.
        val review = review ?: return FollowUpsResponse(emptyList())
        if (!models.settings.available) return FollowUpsResponse(emptyList())
        val file = context.file ?: return FollowUpsResponse(emptyList())
        val start = context.startLine ?: return FollowUpsResponse(emptyList())

        // The slot this selection answers to, and nothing of its contents: the contents belong
        // to the key, so a changed line asks again instead of answering with the old one.
        val slot = listOf(context.base, context.head, file, context.side, start, context.endLine)
            .joinToString("|")
        // The side defaults to "head" and a missing end line means a single line. A selection with
        // no lines to describe gets no questions.
        val lines = review.describeLines(context.base, context.head, file, context.side ?: "head", start, context.endLine ?: start)
            ?: return FollowUpsResponse(emptyList())
        // The light model is preferred when set. Because the model is part of the fingerprint,
        // switching models asks again.
        val model = models.settings.lightModel ?: models.settings.model
        return try {
            FollowUpsResponse(
                questionCache.get(workspace.root?.toString().orEmpty(), slot, KeptAnswers.fingerprint(ReviewQuestions.INSTRUCTIONS, lines.text, model)) {
                    ReviewQuestions.ask(models, lines.text)
                },
            )
        } catch (e: CancellationException) {
            // Rethrows only when this coroutine itself was cancelled.
            currentCoroutineContext().ensureActive()
            // A cancellation raised inside the cache while this caller is still active is answered
            // quietly with no questions.
            FollowUpsResponse(emptyList())
        } catch (_: Exception) {
            // Any other failure also gives an empty list, so review questions never surface as an
            // error.
            FollowUpsResponse(emptyList())
        }
    }

    override suspend fun usage(days: Int): UsageResponse =
        runInterruptible(Dispatchers.IO) { usage.summary(days).copy(agents = agents.all.map { it.id }) }

    override suspend fun usageFailures(agent: String, days: Int): List<FailedCallResponse> =
        runInterruptible(Dispatchers.IO) { usage.failures(agent, days) }

    override suspend fun usageTurns(agent: String, days: Int, costliest: Boolean): AgentTurnsResponse =
        runInterruptible(Dispatchers.IO) { usage.reportTurns(agent, days, costliest) }

    override suspend fun agent(id: String?): ChatAgentResponse {
        val agent = agents.of(id)
        val root = workspace.root?.toString()
        // When a tool appears in several skills, toMap keeps the last skill listed.
        val by = agent.skills.flatMap { known -> known.tools.map { it to known.id } }.toMap()
        return ChatAgentResponse(
            id = agent.id,
            tools = agent.tools.tools.map { AgentToolResponse(it.name, it.title, it.description, agent.kind(it), by[it.name]) },
            skills = agent.skills.map { AgentSkillResponse(it.id, it.description, it.tools) },
            remembers = agent.remembers,
            memories = if (agent.remembers && root != null) memory.list(root).map { it.response() } else emptyList(),
            recentTurns = 30,
        )
    }

    override suspend fun remember(text: String): MemoryResponse =
        memory.remember(folder(), text, Memory.USER).response()

    override suspend fun forget(id: String) {
        memory.forget(folder(), id)
    }

    private fun folder(): String =
        workspace.root?.toString()
            ?: throw AiFailure("AI_NO_WORKSPACE", "Open a folder first: a memory is about one.")

    private fun Memory.response() = MemoryResponse(id, text, author, Instant.ofEpochMilli(createdAt).toString())

    private fun Conversation.response() =
        ConversationResponse(id, title, Instant.ofEpochMilli(createdAt).toString(), Instant.ofEpochMilli(updatedAt).toString(), summaryThrough?.let { Instant.ofEpochMilli(it).toString() })

    companion object {
        /** Longest question accepted, in characters. */
        const val MAX_QUESTION = 8000

        const val OFF_MESSAGE = "AI is off. Pick a provider in the app's AI settings: a Gemini key, an installed Claude Code or Codex, or a local model."

        // Question cache in memory: at most this many entries, dropped after this long unused.
        private const val MAX_CACHED_QUESTIONS = 500L
        // An in-memory entry unused for 24 hours is dropped.
        private val QUESTION_IDLE: Duration = Duration.ofHours(24)

        /** Disk space of the question cache, opened by [registerCaches] at [QUESTION_VERSION]. */
        const val QUESTION_SPACE = "review-questions"
        // Entries are kept under this version in the disk space.
        private const val QUESTION_VERSION = 1
        // A disk entry unused for 90 days is dropped.
        private val QUESTION_DISK_IDLE: Duration = Duration.ofDays(90)
    }
}
