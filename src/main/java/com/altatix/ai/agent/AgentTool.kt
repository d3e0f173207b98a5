package com.altatix.ai.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool the turn loop offers to the model and runs for it. */
interface AgentTool {
    /** The name the model calls it by. */
    val name: String

    /** What the activity list shows while it runs. */
    val title: String

    /** What the model is told it does. */
    val description: String

    /** The JSON schema of its arguments. */
    val parameters: JsonObjectSchema

    /** Runs the call with its parsed [args]. */
    suspend fun run(args: JsonNode): ToolResult
}
