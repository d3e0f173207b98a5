package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.response.WidgetResponse

/** An agent of the chat panel: its tools, its prompt, and how a turn of it is steered. */
interface Agent {
    val id: String
    val tools: ToolRegistry

    /** Skills that load groups of tools; none by default. */
    val skills: List<AgentSkill> get() = emptyList()

    /** Finds the tools a question needs; null shows every offered tool. */
    val discovery: ToolDiscovery? get() = null

    /** The tools of the folder, left out when the model reads the folder itself. */
    val folderTools: Set<String> get() = emptySet()

    /** The rounds of a turn; null for the settings' own. */
    val rounds: Int? get() = null

    /** Its tools read the open folder's files. */
    val readsFolder: Boolean get() = tools.tools.any { (it as? AiTool)?.readsFolder == true }

    /** The code is searched for the question before the model is called. */
    val searchesFirst: Boolean get() = false

    /** It keeps the folder's memories. */
    val remembers: Boolean get() = false

    /** The skills active at the start of a turn. */
    suspend fun starting(question: String, context: ChatContextRequest?): Set<String> = skills.map { it.id }.toSet()

    /** Everything it could give the model for the [active] skills and edit permit. */
    fun offered(active: Set<String>, canEdit: Boolean): List<AgentTool> = tools.tools

    /** What one step shows the model, with the tools discovery [found]. */
    fun sent(active: Set<String>, canEdit: Boolean, found: Set<String>): List<AgentTool> = offered(active, canEdit)

    /** A runtime note for this round, or null. */
    fun nudge(round: Int, rounds: Int, shown: List<WidgetResponse>): String? = null

    /** The system prompt; [reads] when the model reads the folder itself. */
    fun prompt(active: Set<String>, canEdit: Boolean, reads: Boolean): String

    /** The label of [tool] in the agent's tool list. */
    fun kind(tool: AgentTool): String = tool.kind

    /** Whether [tool]'s result closes what it shows. */
    fun closes(tool: AgentTool): Boolean = false

    /** The instructions of the skill [id], or null. */
    fun skill(id: String): String? = null
}

/** A group of [tools] the model loads by the skill's [id]. */
data class AgentSkill(val id: String, val description: String, val tools: List<String>)

/** Picks the tools a question starts with; the [permanent] ones are always offered. */
interface ToolDiscovery {
    val permanent: Set<String>

    suspend fun starting(question: String, candidates: List<AgentTool>): Set<String>
}
