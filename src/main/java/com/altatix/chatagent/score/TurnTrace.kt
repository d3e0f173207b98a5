package com.altatix.chatagent.score

import com.altatix.client.response.ToolCallResponse

/** The shape of one answered turn: its tool [calls], its model [steps] and the tool definitions sent over them. */
data class TurnTrace(val calls: List<ToolCallResponse>, val steps: Int, val toolsSent: Long)
