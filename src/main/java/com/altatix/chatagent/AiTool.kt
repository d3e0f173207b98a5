package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import tools.jackson.databind.JsonNode

/**
 * A tool of an agent, run for the loop by [RegistryTool] with the turn's [ToolContext].
 * Throwing [ToolFailure] from [call] refuses the call.
 */
interface AiTool : AgentTool {
    /** A citable read: its result gets a source marker. */
    val isSource: Boolean get() = true

    /** The label in the agent's tool list. */
    val kind: String get() = if (writes) "write" else if (name.startsWith("show_")) "show" else "read"

    /** It changes files. */
    val writes: Boolean get() = false

    /** It reads the open folder's files. */
    val readsFolder: Boolean get() = false

    /** How long a call may run. */
    val timeoutMillis: Long get() = 60_000L

    suspend fun call(args: JsonNode, context: ToolContext): ToolResult

    /** Outside a turn an AiTool has no context to run with; the loop runs it through [RegistryTool]. */
    override suspend fun run(args: JsonNode): com.altatix.ai.agent.ToolResult =
        throw UnsupportedOperationException("$name runs through RegistryTool")
}
