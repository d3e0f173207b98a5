package com.altatix.assistant.chat.context

import com.altatix.assistant.memory.ChatMemory
import com.altatix.changes.ChangeManager
import com.altatix.client.response.CodeLocation
import com.altatix.diagram.schema.DatabaseManager
import com.altatix.workspace.WorkspaceManager
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** What a question is read against, from every [providers]' section, in order. */
class QuestionContext(private val providers: List<ContextProvider>) {

    /** The sections joined by blank lines ("" for none); each section's locations go to [seen]. A provider that fails is left out. */
    suspend fun describe(asked: Asked, seen: (List<CodeLocation>) -> Unit): String =
        providers.mapNotNull { provider ->
            try {
                provider.provide(asked)
            } catch (e: Exception) {
                currentCoroutineContext().ensureActive()
                System.err.println("Context ${provider.id} failed: ${e::class.simpleName}: ${e.message?.take(300)}")
                null
            }
        }.filter { it.text.isNotBlank() }
            .onEach { seen(it.seen) }
            .joinToString("\n\n") { it.text.trim() }

    companion object {
        /** Every context of chat/context, the folder's memories, and the [search] run before the model. */
        fun standard(
            workspace: WorkspaceManager,
            schemas: DatabaseManager?,
            review: ChangeManager?,
            memory: ChatMemory?,
            search: suspend (Asked) -> String,
        ) = QuestionContext(
            listOfNotNull(
                SummaryContext(),
                memory?.let(::MemoryContext),
                SelectionContext(),
                ValueContext(),
                FirstOf("focus", listOf(SymbolFocus(workspace), ClassFocus(workspace), FileFocus(workspace))),
                TerraformFocus(workspace),
                ReviewFocus(review),
                SchemaFocus(schemas),
                MentionsContext(workspace, schemas),
                SearchContext(workspace, search),
            ),
        )
    }

    /** The memories of the conversation's folder, for an agent that remembers. */
    private class MemoryContext(private val memory: ChatMemory) : ContextProvider {
        override val id = "memory"

        override suspend fun provide(asked: Asked): ContextSection? =
            if (!asked.turn.agent.remembers) null
            else ChatMemory.describe(memory.list(asked.conversation.workspace))?.let { ContextSection(it) }
    }
}
