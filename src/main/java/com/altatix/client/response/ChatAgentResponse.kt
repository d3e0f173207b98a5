package com.altatix.client.response

/** An agent: its tools, skills and what it remembers of the folder. */
data class ChatAgentResponse(
    val id: String,
    val tools: List<AgentToolResponse>,
    val skills: List<AgentSkillResponse>,
    val remembers: Boolean,
    val memories: List<MemoryResponse>,
    val recentTurns: Int,
)

/** A tool of an agent; [skill] is the skill that brings it, if any. */
data class AgentToolResponse(val name: String, val title: String, val description: String, val kind: String, val skill: String?)

/** A skill of an agent and the tools it brings. */
data class AgentSkillResponse(val id: String, val description: String, val tools: Collection<String>)
