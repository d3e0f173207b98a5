package com.altatix.ai.agent

import tools.jackson.databind.JsonNode

/** A tool call the model made, with its arguments parsed. */
data class ToolCall(val id: String, val name: String, val arguments: JsonNode)
