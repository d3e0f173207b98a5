package com.altatix.ai.session

import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool of a session over the open folder; [run] gives the text for the model, its first line a headline. */
interface SessionTool {
    val name: String
    val parameters: JsonObjectSchema

    /** The tool as the model is offered it. */
    fun specification(): ToolSpecification

    /** Runs the call; throws [SessionRefusal] when it refuses it. */
    suspend fun run(args: JsonNode): String
}

/** A session tool refusing a call: [message] tells the model why and what to do instead. */
class SessionRefusal(override val message: String) : Exception(message)
