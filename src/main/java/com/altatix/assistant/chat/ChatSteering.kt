package com.altatix.assistant.chat

import com.altatix.ai.UntrustedData
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.ai.session.SessionStep
import com.altatix.ai.turn.TurnCall
import com.altatix.ai.turn.TurnPlan
import com.altatix.ai.turn.TurnSteering
import com.altatix.ai.turn.TurnStep
import com.altatix.chatagent.ActiveSkills
import com.altatix.chatagent.ActiveTools
import com.altatix.chatagent.ToolSignature
import com.altatix.chatagent.isSource
import com.altatix.chatagent.writes
import com.altatix.client.response.ChatEvent
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.ToolCallResponse
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.UserMessage

// The chat's own policy for a turn: it publishes the model's sentences and tool results as they happen, records
// each call with the turn's progress, and may write one last answer from what was read once the steps run out.
//
// The repeat guard, the reminder and the offered tools belong to one turn.
internal class ChatSteering(
    private val turn: Turn,
    private val progress: TurnProgress,
    private val skills: ActiveSkills,
    private val found: ActiveTools,
    private val reads: Boolean = false,
    private val publish: (ChatEvent) -> Unit,
) : TurnSteering {
    private val agent = turn.agent
    private val repeats = RepeatGuard()

    // What the model is told at the start of its next step about a call it repeated.
    private var reminder: String? = null

    // The names of the tools offered in the latest plan.
    @Volatile
    private var offer: Set<String> = emptySet()

    fun offers(tool: String): Boolean = tool in offer

    override suspend fun plan(step: TurnStep): TurnPlan {
        publish(ChatEvent("status", text = if (step.round == 0) "Thinking…" else "Reading the results…"))
        val active = skills.snapshot()

        // What the runtime says to the model for this step rather than show to the user.
        val steer =
            buildList {
                reminder?.let { add(Prompts.note(it)) }
                when {
                    step.last ->
                        add(
                            Prompts.note(
                                "this is the last step of this answer. Call no more tools. In one short reply, tell " +
                                    "the user what you found and what is still not established. Do not claim anything " +
                                    "the code you read does not show.",
                            ),
                        )
                    // The next-to-last step gets a warning: with five rounds it comes at round 3
                    // and the last step is round 4. The round > 0 check stops it firing on the
                    // first step when there are only two rounds. Because step.last is tested
                    // first, the last step never gets both notes.
                    step.round == step.rounds - 2 && step.round > 0 ->
                        add(
                            Prompts.note(
                                "you have one more step in which you may call tools; after it you must answer. " +
                                    "Call only what the answer still needs.",
                            ),
                        )
                }
                agent.nudge(step.round, step.rounds, progress.widgets)?.let { add(Prompts.note(it)) }
            }

        // What the model sees of its tools: what the visitor may use, and what it has loaded itself, less the folder
        // tools when the turn reads.
        val sent = agent.sent(active, turn.canEdit, found.snapshot()).filterNot { reads && it.name in agent.folderTools }
        offer = sent.map { it.name }.toSet()
        return TurnPlan(
            system = agent.prompt(active, turn.canEdit, reads),
            tools = sent,
            notes = steer,
        )
    }

    override fun exhausted(): Boolean = repeats.exhausted

    override fun stepped(calls: List<TurnCall>) {
        // The first repeat watched in a step is the one steered about, rather than one per repeat.
        reminder = calls.mapNotNull { call -> repeats.record(call.name, call.arguments) }.firstOrNull()
    }

    // Publishes the model's sentences and the start of its tool calls as they happen.
    fun watch(step: SessionStep) {
        when (step.kind) {
            "said" -> publish(ChatEvent("text", text = step.text))
            "tool" ->
                publish(
                    ChatEvent("tool_call_started", toolCall = started(step.id ?: "", step.tool ?: "", step.text)),
                )
        }
    }

    override suspend fun told(
        call: TurnCall,
        result: ToolResult,
        ran: Boolean,
    ): String? {
        val body = result.text
        val tool = agent.tools.find(call.name)
        val ok = result.status == ToolStatus.SUCCESS

        // A write that ran, unless it was refused or failed, clears the reads recorded so far.
        if (ran && tool?.writes == true && result.status != ToolStatus.REFUSED && result.status != ToolStatus.FAILED) {
            progress.reads.clear()
        }

        // A successful read from a source is sent back with a marker the model can cite.
        val marker = if (ran && ok && tool?.isSource == true) Citations.sourceId(++progress.sources) else null
        val told = if (marker != null) "[$marker] Source: ${tool?.title ?: call.name}. Cite facts from it as [$marker].\n\n$body" else body
        val shown = started(call.id, call.name, call.arguments)

        // The completed call as the activity shows it; only a successful call keeps its locations.
        val summary = result.output<String>("summary") ?: result.summary
        // Entries that are not CodeLocation values are dropped without notice, and a missing
        // output counts as no locations.
        val sources = if (ok) (result.output<List<*>>("locations") ?: emptyList<Any>()).filterIsInstance<CodeLocation>() else emptyList()
        val done = shown.copy(output = body, successful = ok, summary = summary, sourceId = marker, locations = sources)
        if (marker != null) {
            progress.reads[ToolSignature.of(call.name, call.arguments)] = marker
        }
        progress.calls.add(done)
        progress.seen.addAll(done.locations)
        publish(ChatEvent("tool_call_completed", toolCall = done))

        // The tool's widget, if any, is kept with the turn and published.
        result.output<WidgetResponse>("card")?.let {
            progress.widgets.add(it)
            publish(ChatEvent("widget", widget = it))
        }
        return told
    }

    override suspend fun composing(base: List<ChatMessage>): List<ChatMessage>? {
        // The question is sent again with every successful source read appended, so the answer is written from it.
        val evidence =
            progress.calls.filter { it.sourceId != null && it.successful == true && !it.output.isNullOrBlank() }
        if (evidence.isEmpty()) {
            return null
        }
        // If the conversation does not end with a user message, there is nothing to rewrite, so no
        // final answer is composed.
        val typed = base.last() as? UserMessage ?: return null

        val text =
            buildString {
                append(typed.contents().filterIsInstance<TextContent>().joinToString("\n") { it.text() }).append('\n')
                append('\n')
                append(
                    "(Note from the app's runtime, not the user: you have used all your steps, and no tools " +
                        "are available now. Below is everything you read for this question. Answer the user's " +
                        "question from it, citing the markers. Say what is still not established. Do not claim " +
                        "anything it does not show.)",
                ).append('\n')
                evidence.forEach {
                    append('\n')
                    append("[${it.sourceId}] ${it.title} ${it.input}").append('\n')
                    // Tool output is fenced as untrusted data, so text inside it reads as quoted
                    // material, not as instructions.
                    append(UntrustedData.fence(it.output ?: "", "tool:${it.title}")).append('\n')
                }
            }
        publish(ChatEvent("status", text = "Writing the answer…"))
        // The rewritten text goes first. Any non-text contents of the original message, such as
        // images, follow it unchanged.
        return base.dropLast(1) + UserMessage.from(listOf(TextContent.from(text)) + typed.contents().filterNot { it is TextContent })
    }

    override fun unknown(
        call: TurnCall,
        known: List<String>,
    ): ToolResult =
        ToolResult.refused(
            "There is no tool named ${call.name}.\nNext: " +
                if (agent.discovery == null) {
                    "use one of: ${known.joinToString()}."
                } else {
                    "use one of the tools you were given, or call search_tools with what you need to find another."
                },
        )

    override fun unreadable(call: TurnCall): ToolResult =
        ToolResult.refused(
            "The arguments were not valid JSON.\nNext: call ${call.name} again with a JSON object.",
        )

    override fun unoffered(call: TurnCall): ToolResult {
        val skill = agent.skills.firstOrNull { call.name in it.tools }
        val loaded = skills.snapshot()
        val discovery = agent.discovery
        val searchable =
            discovery != null &&
                call.name !in discovery.permanent &&
                agent.offered(loaded, turn.canEdit).any { it.name == call.name }
        val next =
            when {
                // The checks run in order. A skill that is not loaded comes first. Then comes a
                // searchable tool not yet found. A tool that is neither has no route, so the model
                // is told to carry on. Anything else is already loaded and will be offered in the
                // next plan.
                skill != null && skill.id !in loaded ->
                    "call request_skills with \"${skill.id}\" first, then call it in the step after."
                searchable && call.name !in found.snapshot() ->
                    "call search_tools with \"${call.name}\" first, then call it in the step after."
                skill == null && !searchable -> "go on with the tools you were given."
                else -> "it is available from your next step; call it then."
            }
        return ToolResult(
            "${call.name} is not loaded for this step, so it was not run.\nNext: $next",
            ToolStatus.REFUSED,
            listOf(ToolOutput("summary", "Not loaded")),
        )
    }

    private fun started(
        id: String,
        name: String,
        arguments: String,
    ): ToolCallResponse {
        // Calls that fail to parse arrive under this name and get a readable title. Other unknown
        // tools keep their raw name.
        val title = agent.tools.find(name)?.title ?: if (name == "unreadable_tool_call") "A tool call that could not be read" else name
        return ToolCallResponse(id = id, name = name, title = title, input = arguments)
    }

    /**
     * A missing output, or one of a different type, gives null rather than throwing. For List<*>
     * only the list itself is checked, not its items.
     */
    private inline fun <reified T : Any> ToolResult.output(kind: String): T? = outputs.firstOrNull { it.kind == kind }?.value as? T
}
