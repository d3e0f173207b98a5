package com.altatix.assistant.chat

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.ai.FolderRead
import com.altatix.ai.UntrustedData
import com.altatix.ai.agent.ToolAdmission
import com.altatix.ai.asHousekeeping
import com.altatix.ai.readingFolder
import com.altatix.ai.turn.TextDeltas
import com.altatix.ai.turn.TurnEnd
import com.altatix.ai.turn.TurnLoop
import com.altatix.ai.usage.UsageRecorder
import com.altatix.ai.usage.asAgent
import com.altatix.assistant.chat.context.Asked
import com.altatix.assistant.chat.context.QuestionContext
import com.altatix.assistant.memory.ChatMemory
import com.altatix.assistant.usage.forTurn
import com.altatix.changes.ChangeManager
import com.altatix.chatagent.ActiveSkills
import com.altatix.chatagent.ActiveTools
import com.altatix.chatagent.RegistryTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolRegistry
import com.altatix.chatagent.ToolSignature
import com.altatix.chatagent.together
import com.altatix.client.Json
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.ChatContextResponse
import com.altatix.client.response.ChatEvent
import com.altatix.client.response.ErrorResponse
import com.altatix.client.response.MessageResponse
import com.altatix.client.response.ToolCallResponse
import com.altatix.diagram.schema.DatabaseManager
import com.altatix.document.DefaultDocumentReader
import com.altatix.document.DocumentContents
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.SearchCodeTool
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.UserMessage
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Runs one chat turn: answers the question with the agent's tools, streams its progress as chat
 * events, stores the final Message, and publishes `message` + `done`.
 */
class ChatEngine(
    private val models: AiModels,
    private val workspace: WorkspaceManager,
    private val conversations: ConversationRepository,
    private val events: TurnEvents,
    private val usage: UsageRecorder,
    private val memory: ChatMemory? = null,
    private val review: ChangeManager? = null,
    private val documents: DocumentContents = DocumentContents(DefaultDocumentReader()),
    private val schemas: DatabaseManager? = null,
    private val after: AfterAnswers = AfterAnswers(models, conversations)
) {
    /**
     * Read on every use, so a change to the settings applies to the next access.
     */
    private val settings get() = models.settings

    private companion object {
        const val MAX_ROUNDS = 20
    }

    private val checkpoints = Checkpoints(models, conversations)

    suspend fun run(turn: Turn) {
        val progress = TurnProgress()
        try {
            val answered = asAgent(turn.agent.id, turn.id) { answer(turn, progress) }
            // Only a turn that ended with a normal answer gets the follow-up bookkeeping.
            if (!answered) return
        } catch (e: CancellationException) {
            // Store what was produced before the stop; this has to outlive the cancelled scope.
            withContext(NonCancellable) { stopped(turn, progress) }
            // Rethrown after storing so the caller still sees the cancellation.
            throw e
        } catch (ex: AiFailure) {
            // A stop can surface as a failure rather than a cancellation; treat it as a stop.
            if (ex.code == "AI_STOPPED" || !currentCoroutineContext().isActive) {
                withContext(NonCancellable) { stopped(turn, progress) }
                return
            }
            finish(
                turn, progress, text = "",
                disposition = Disposition.ERROR,
                error = ErrorResponse(ex.code, ex.message)
            )
            return
        } catch (ex: Exception) {
            // The exception message is cut to 300 characters; the user sees only the fixed text
            // below.
            System.err.println("Turn ${turn.id} failed: ${ex::class.simpleName}: ${ex.message?.take(300)}")
            finish(
                turn, progress, text = "",
                disposition = Disposition.ERROR,
                error = ErrorResponse("AI_TURN_FAILED", "The answer could not be finished because of a problem in the app. Try again.")
            )
            return
        }
        // Bookkeeping after an answer: its failures must not become the turn's error.
        runCatching { asHousekeeping { after.answered(turn.conversationId, turn.id) } }
            .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
        // Each housekeeping step runs even if the one before failed. A CancellationException is
        // rethrown only when this coroutine itself was cancelled; otherwise it is dropped like any
        // other failure.
        runCatching { asHousekeeping { checkpoints.make(turn.conversationId, turn.id) } }
            .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
    }

    private suspend fun stopped(turn: Turn, progress: TurnProgress) =
        finish(turn, progress, stopSummary(progress.calls), Disposition.STOPPED, ErrorResponse("AI_STOPPED", "Stopped."))

    /** Answers the turn and stores the result; returns whether it ended with a normal answer. */
    internal suspend fun answer(turn: Turn, progress: TurnProgress): Boolean {
        val conversation = conversations.byId(turn.conversationId)
            ?: throw AiFailure("AI_CONVERSATION_NOT_FOUND", "That conversation no longer exists.")
        publish(turn, ChatEvent("status", text = "Searching the code…"))
        val context = QuestionContext.standard(workspace, schemas, review, memory) {
            prefetch(turn, progress)
        }.describe(Asked(turn, conversation)) { progress.seen.addAll(it) }
        val history = history(conversation, turn, context, progress)
        val agent = turn.agent
        // The agent's starting skills; if choosing them fails, all of its skills are active.
        val skills = ActiveSkills(
            runCatching { agent.starting(turn.question, turn.context) }
                .getOrDefault(agent.skills.map { it.id }.toSet()),
            agent.skills.map { it.id }.toSet()
        )
        // A discovery step that fails falls back to every tool the agent offers.
        val tools = agent.discovery?.let { discovery ->
            val candidates = agent.offered(skills.snapshot(), turn.canEdit)
            runCatching { discovery.starting(turn.question, candidates) }
                .getOrElse { candidates.map { it.name }.toSet() }
        } ?: emptySet()
        val found = ActiveTools(tools)
        // An agent's own round count has no upper bound, only a floor of 1; the settings value is
        // clamped to 1..20, so 50 becomes 20 and 0 becomes 1.
        val rounds = agent.rounds?.coerceAtLeast(1)
            ?: settings.maxRounds.coerceIn(1, MAX_ROUNDS)
        // Shadows the field; finish resolves the same choice again for the stored model name.
        val models = models.choosing(turn.choice)
        // The folder is read directly only when both the agent and the chosen model allow it.
        val root = workspace.root
        // No folder root, or either side not allowing it, leaves own null and the loop runs
        // without folder reads.
        val own = root?.takeIf { agent.readsFolder && models.settings.readsFolder }
        progress.own = own != null
        val chat = ChatSteering(turn, progress, skills, found, own != null) { publish(turn, it) }
        val run = TurnLoop(
            agent = models, system = "chat",
            registryTools = RegistryTool.all(
                agent.tools,
                ToolContext(turn.id, "", skills, turn.canEdit, turn.conversationId, found)
            ),
            steering = chat, maxRounds = rounds,
            admissions = ToolAdmission.all(
                EditsOff(agent.tools, turn.canEdit),
                SameRead(agent.tools, progress.reads, chat::offers)
            ),
            turn = turn.id,
            // Each round streams its text as it is produced.
            speaking = { round ->
                TextDeltas { offset, chunk ->
                    publish(turn, ChatEvent("text_delta", text = chunk, round = round, offset = offset))
                }
            },
            arriving = chat::watch,
            concurrency = { call ->
                val tool = agent.tools.find(call.name)
                tool != null && tool.together
            },
            skills = agent::skill
        )
        // When the folder is read directly, its reads are shown as tool calls while the loop runs.
        val result =
            own?.let { readingFolder(it, onRead = { read -> this.own(turn, progress, it, read) }) { run.run(history) } }
                ?: run.run(history)
        val (text, disposition) = when (result.kind) {
            TurnEnd.Kind.ANSWERED, TurnEnd.Kind.COMPOSED -> result.text to Disposition.NORMAL

            // trim removes the leading blank lines when the model produced no text before being
            // cut off.
            TurnEnd.Kind.TRUNCATED -> "${result.text}\n\n(ran out of tokens mid-thought \uD83E\uDEE0 say \"continue\" and i'll pick up where i left off.)".trim() to Disposition.TRUNCATED

            TurnEnd.Kind.EMPTY -> "ngl i couldn't put an answer together for that. try asking it another way." to Disposition.EMPTY

            // Running out of steps still counts as NORMAL, so the follow-up bookkeeping in run
            // still happens.
            TurnEnd.Kind.OUT_OF_STEPS -> "I ran out of steps before finishing. Try a narrower question." to Disposition.NORMAL
        }
        finish(turn, progress, text, disposition, null)
        // Only NORMAL returns true; TRUNCATED and EMPTY are stored but skip the after-answer
        // bookkeeping.
        return disposition == Disposition.NORMAL
    }

    /**
     * One step read at a folder. A "said" step is shown as a status line; any other is shown as a
     * completed tool call and recorded in [progress].
     */
    private fun own(turn: Turn, progress: TurnProgress, folder: Path, read: FolderRead) {
        if (read.kind == "said") {
            // Only the first non-blank line of a "said" step is shown.
            val thought = read.text.lineSequence().first { it.isNotBlank() }
            publish(turn, ChatEvent("status", text = thought))
            return
        }
        val (name, label) = when (read.kind) {
            "list" -> "glob" to "Listing files"; "file" -> "read_file" to "Reading a file"
            "search" -> "grep" to "Searching the files"; else -> "shell" to "Reading the folder"
        }
        // A file inside the folder is shown relative to it.
        val shown = if (read.kind == "file") runCatching {
            // Example: folder /w and file /w/src/A.kt show as src/A.kt. A path outside the folder
            // starts with "..", and one that cannot be relativized throws; both fall back to the
            // raw text.
            folder.relativize(Path.of(read.text)).toString()
        }.getOrNull()?.takeUnless { it.startsWith("..") }
            ?: read.text else read.text
        // Ids count up from the calls already recorded, so "own_" ids stay distinct while calls
        // only grows.
        val call = ToolCallResponse(
            id = "own_${progress.calls.size}", name = name, title = label, input = Json.write(mapOf("read" to shown)),
            successful = true, summary = shown
        )
        progress.calls.add(call)
        // The started event carries no result; the completed one follows right after with success
        // and summary.
        publish(turn, ChatEvent("tool_call_started", toolCall = call.copy(successful = null, summary = null)))
        publish(turn, ChatEvent("tool_call_completed", toolCall = call))
    }

    /**
     * Searches the code for the question before the model is called, records the search as a tool
     * call, and returns its result as a cited source.
     */
    internal suspend fun prefetch(turn: Turn, progress: TurnProgress): String {
        // Whitespace is collapsed and the query capped at 300 characters, so the recorded input
        // stays one line.
        val query = turn.question.replace(Regex("\\s+"), " ").take(300)
        val input = Json.write(mapOf("query" to query))
        val started = ToolCallResponse(
            id = "prefetch", name = "search_code", title = "Searching for your question", input = input
        )
        publish(turn, ChatEvent("tool_call_started", toolCall = started))
        // A failed search is reported as failed; the turn goes on.
        val result = runCatching { ToolRegistry.of(SearchCodeTool.run(workspace, query, limit = 8)) }
            .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            .getOrNull()
        // A source number is taken only when the search found locations, so an empty or failed
        // search consumes none.
        val ordinal = if (result != null && result.locations.isNotEmpty()) ++progress.sources else null
        val sourceId = ordinal?.let { Citations.sourceId(it) }
        val output = result?.let { it.text + (it.next?.let { chase -> "\n\nNext: $chase" } ?: "") }
            ?: "The search could not be run."
        val summary = result?.summary ?: "Search failed"
        val locations = result?.locations ?: emptyList()
        val call = started.copy(output = output, successful = result != null, summary = summary, sourceId = sourceId, locations = locations)
        // Remembers the search by what it asked, so the same read can be recognised later.
        if (sourceId != null) progress.reads[ToolSignature.of("search_code", input)] = sourceId
        progress.calls.add(call)
        progress.seen.addAll(call.locations)
        publish(turn, ChatEvent("tool_call_completed", toolCall = call))

        val head = if (sourceId != null)
            "[$sourceId] Source: the app searched the code for the user's question before you were called. Cite facts from it as [$sourceId]."
        else "The app searched the code for the user's question before you were called."
        return "$head\n\n$output"
    }

    /** Prior messages after the summary, merged so roles alternate, closed by the turn's question. */
    private suspend fun history(conversation: Conversation, turn: Turn, context: String, progress: TurnProgress): List<ChatMessage> {
        val messages = conversations.after(conversation.id, conversation.summaryThrough)
            .filterNot { it.turnId == turn.id && it.role == Message.ASSISTANT }
        // The window is the last historyMessages messages; it only decides which answers replay
        // their reads.
        val history = messages.takeLast(settings.historyMessages).toSet()
        // The newest answer that did not fail gets the larger replay budget below.
        val newest = messages.lastOrNull { it.role == Message.ASSISTANT && it.disposition != Disposition.ERROR }?.id
        val built = mutableListOf<Pair<String, StringBuilder>>()
        val attachments = mutableMapOf<Int, MutableList<MediaAttachment>>()
        // History always starts with a user message; leading assistant messages are dropped.
        messages.dropWhile { it.role != Message.USER }.forEach { message ->
            val text = when {
                // The turn's own question carries the turn's context.
                message.role == Message.USER -> if (message.turnId == turn.id) "${message.content}\n\n$context" else message.content
                message.disposition == Disposition.ERROR -> "[That answer failed; nothing from it can be relied on.]"
                message.disposition == Disposition.STOPPED -> "[The user stopped that answer.] ${message.content}"
                else -> StringBuilder(message.content).apply {
                    if (message.widgets.isNotEmpty()) append("\n\n[Shown in the chat: ")
                        .append(message.widgets.joinToString { "${it.component} '${it.title}'" }).append("]")
                    // Successful cited reads of this answer; only the last few are replayed, more for
                    // the newest answer, and only for answers inside the history window.
                    val live = message.toolCalls.filter {
                        it.successful == true && it.sourceId != null && !it.output.isNullOrBlank()
                    }
                    // Only answers inside the history window replay reads: the newest keeps its
                    // last 6 cited reads, the others their last 3. With 8 live reads on the newest
                    // answer, reads 7 and 8 are listed as not replayed and 3 to 8 are replayed;
                    // outside the window all 8 are listed and none replayed.
                    val replayed = if (message in history) live.takeLast(if (message.id == newest) 6 else 3) else emptyList()
                    if (replayed.size < live.size) append("\n\n").append(UntrustedData.fence(
                        "[Earlier reads of this answer, not replayed: ${
                            live.dropLast(replayed.size).joinToString("; ") { "${it.name} ${it.input}: ${it.summary ?: it.title}" }
                        }]", "earlier-reads"))
                    replayed.forEach { read ->
                        append("\n\n").append(UntrustedData.fence(ToolReplay.render(read, message.id == newest), "tool:${read.name}"))
                        progress.seen.addAll(read.locations)
                    }
                }.toString()
            }
            // Consecutive messages with the same role fold into one.
            val previous = built.lastOrNull()
            // Attachments are keyed by the index of the folded entry, so user messages merged into
            // one keep all their attachments.
            if (previous != null && previous.first == message.role) previous.second.append("\n\n").append(text)
            else built.add(message.role to StringBuilder(text))
            if (message.role == Message.USER && message.attachments.isNotEmpty())
                attachments.getOrPut(built.lastIndex) { mutableListOf() }.addAll(message.attachments)
        }
        val chat = built.mapIndexed { index, (role, text) ->
            if (role == Message.USER) userMessage(text.toString(), attachments[index].orEmpty())
            else AiMessage.from(text.toString())
        }.toMutableList()
        // The turn's question always closes the history, even when it is not among the stored messages.
        if (messages.none { it.turnId == turn.id && it.role == Message.USER }) {
            val question = "${turn.question}\n\n$context"
            chat.add(userMessage(question, turn.attachments))
        }
        return chat
    }

    /** A user message made of the text followed by the contents of its attachments. */
    private suspend fun userMessage(text: String, attachments: List<MediaAttachment>): UserMessage {
        val parts = listOf(TextContent.from(text)) +
            documents.contents(attachments, AiSettings.CLIS.contains(settings.provider))
        return UserMessage.from(parts)
    }

    private suspend fun finish(turn: Turn, progress: TurnProgress, text: String, disposition: String, error: ErrorResponse?) {
        try {
            // A stop stores the stop summary and not the error text; only real errors store the
            // warning.
            val content = if (error != null && disposition != Disposition.STOPPED) {
                "⚠️ ${error.message}"
            } else {
                // Cited line ranges are checked against the files only when the folder was read directly.
                val lines: (suspend (String, Int, Int) -> Boolean)? = if (progress.own) ({ file, start, end ->
                    listOf(start, end).all { line -> workspace.lines(file, line, line)?.startLine == line }
                }) else null
                (text.ifBlank { "ngl i couldn't put an answer together for that. try asking it another way." })
                    .let { Citations.verify(it, progress.calls, progress.seen, lines, workspace::isIndexed) }
            }
            // The message id is the turn id, so each turn stores at most one answer.
            val stored = conversations.insertOnce(
                Message(
                    id = turn.id,
                    conversationId = turn.conversationId,
                    turnId = turn.id,
                    disposition = disposition,
                    content = content,
                    role = Message.ASSISTANT,
                    toolCalls = progress.calls.distinctBy { it.id },
                    widgets = progress.widgets.distinctBy { it.id },
                    model = models.choosing(turn.choice).settings.model,
                    snapshot = workspace.status().snapshot,
                    createdAt = maxOf(System.currentTimeMillis(), turn.askedAt.toEpochMilli() + 1)  // strictly after the user's question
                )
            )
            conversations.touch(turn.conversationId)
            if (error != null) publish(turn, ChatEvent("error", error = error))
            // A stop publishes both the error event and the stored message; other errors publish
            // only the error.
            if (error == null || disposition == Disposition.STOPPED)
                publish(turn, ChatEvent("message", message = response(stored)))
        } catch (ex: Exception) {
            // Cancellation of this coroutine is rethrown; any other failure, including a stray
            // CancellationException, is reported as a save failure and `done` is still sent.
            if (ex is CancellationException) currentCoroutineContext().ensureActive()
            System.err.println("Could not store the answer of turn ${turn.id}: ${ex::class.simpleName}: ${ex.message?.take(300)}")
            publish(
                turn,
                ChatEvent("error", error = ErrorResponse("AI_TURN_FAILED", "The answer could not be saved."))
            )
        } finally {
            // Every finish ends the turn's stream.
            publish(turn, ChatEvent("done"))
        }
    }

    /** How a stop reads, counting the steps that had already succeeded. */
    private fun stopSummary(calls: List<ToolCallResponse>): String {
        val made = calls.count { it.successful == true }
        // Example: 1 success reads "Stopped after 1 step.", 3 read "Stopped after 3 steps.";
        // failed calls are not counted.
        return if (made == 0) "Stopped." else "Stopped after $made step${if (made == 1) "" else "s"}."
    }

    /**
     * Citations and usage are filled only for assistant messages, and usage only when the turn
     * made at least one call.
     */
    fun response(m: Message) = MessageResponse(
        m.id, m.role, m.content, Instant.ofEpochMilli(m.createdAt).toString(), m.turnId,
        m.disposition, m.toolCalls, m.widgets, if (m.role == Message.ASSISTANT) Citations.of(m.content, m.toolCalls) else emptyList(), m.context, m.model, m.snapshot,
        if (m.role == Message.ASSISTANT) usage.forTurn(m.turnId).takeIf { it.calls > 0 } else null,
        m.attachments
    )

    private fun publish(turn: Turn, event: ChatEvent) {
        // Every event is stamped with this turn's id before it is published.
        events.publish(turn.id, event.copy(turnId = turn.id))
    }

    /** Resolves what the editor pointed at; null when nothing was given or nothing resolves. */
    fun contextResponse(context: ChatContextRequest?): ChatContextResponse? {
        if (context == null) return null
        val node = context.symbolId?.let(workspace::node)
        // A symbol that does not resolve is ignored; the response is still built when a file or
        // review was given.
        if (node == null && context.file == null && context.review == null) return null
        return ChatContextResponse(
            file = node?.file ?: context.file, line = context.line ?: node?.startLine,
            symbolId = node?.id,
            symbolLabel = node?.let { "${it.owner}.${it.label}" },
            review = context.review
        )
    }
}
