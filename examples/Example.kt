// The library's one example: starts the stand-in model server, opens the folder given as the first
// argument, builds the real classes as the app's web tier does, asks the question given as the second
// argument and prints the streamed events and the stored answer with its follow-ups.
package com.altatix.examples

import com.altatix.ai.AiCredentials
import com.altatix.ai.ProviderModels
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
import com.altatix.client.request.ChatRequest
import com.altatix.sqlite.SqliteDatabase
import com.altatix.stubs.DemoStudio
import com.altatix.stubs.ModelServer
import com.altatix.workspace.ProjectMapFacts
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/**
 * Runs one question end to end in a fresh temporary data folder: it starts a ModelServer, saves
 * its endpoint as the `local` provider, and wires the storage, model, engine and agent objects
 * into a DefaultAiManager. It then asks the question and streams the turn's events from offset 0
 * until the flow ends, before reading back the stored conversation. The credentials must be saved
 * before `ask`, because ProviderModels reads them on every call rather than at construction.
 */
fun main(args: Array<String>) = runBlocking {
    // The path is made absolute and normalized, so the workspace root is the same path that a CLI
    // provider would later use as its working directory.
    val folder = Path.of(args.getOrElse(0) { "." }).toAbsolutePath().normalize()
    val question = args.getOrElse(1) { "What does this folder do?" }
    ModelServer().start().use { server ->
        val data = Files.createTempDirectory("altatix-example")
        val db = SqliteDatabase(data, AppSchema.schema)
        val conversations = ConversationRepository(db)
        val memory = ChatMemory(db)
        val usage = UsageRecorder(db)
        val workspace = WorkspaceManager(folder)
        val credentials = AiCredentials(data)
        // On a fresh settings file, choosing `local` with a null model leaves the model unset.
        // Settings then yield the empty default model, so each call asks the endpoint's `/models`
        // and uses the first id it lists.
        credentials.savePreferences(model = null, thinking = null, provider = "local", endpoint = server.endpoint)
        val models = ProviderModels(credentials, usage, folder = { workspace.root })
        val events = TurnEvents()
        // The same AfterAnswers instance is given to both the engine and the manager.
        val after = AfterAnswers(models, conversations)
        val engine = ChatEngine(models, workspace, conversations, events, usage, memory, after = after)
        val facts = ProjectMapFacts.of(workspace)
        // The project map facts are computed once, and both lambdas return that same snapshot.
        val chat = ChatAgent(workspace, memory, map = { facts }, reads = ChatAgent.index(workspace, map = { facts }))
        val agents = Agents(chat, DemoAgent(workspace, DemoStudio(folder)))
        val manager = DefaultAiManager(
            models, workspace, conversations, events, engine, usage, agents, memory,
            credentials = credentials, after = after,
        )
        val turn = manager.ask(ChatRequest(message = question))
        // Each line printed is the event's offset, its type, and then its text, its tool call's
        // name, or nothing.
        manager.follow(turn, 0).collect { (offset, event) -> println("$offset ${event.type} ${event.text ?: event.toolCall?.name ?: ""}") }
        // Since the database is new, the first conversation listed is the one this run's question
        // created.
        val conversation = manager.conversations().first()
        // The safe-call chain prints "null" rather than throwing when the conversation or its
        // messages are missing.
        println(manager.conversation(conversation.id)?.messages?.last()?.content)
        println("Follow-ups: ${manager.followUps(conversation.id).suggestions}")
    }
}
