package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.WidgetResponse

/**
 * An agent's tools, one per name: the same kind of tool given twice is kept once, two different
 * tools under one name are an error.
 */
class ToolRegistry(tools: List<AgentTool>) {
    val tools: List<AgentTool> = tools.distinctBy { it.name }

    private val byName = this.tools.associateBy { it.name }

    init {
        val clashes = tools.groupBy { it.name }.filterValues { same -> same.map { it::class }.distinct().size > 1 }.keys
        require(clashes.isEmpty()) { "Different tools share a name: $clashes" }
    }

    fun find(name: String): AgentTool? = byName[name]

    companion object {
        /** A loop result read back as a tool's: the text split at its "Next:" hint, the outputs as fields. */
        fun of(result: com.altatix.ai.agent.ToolResult?): ToolResult {
            requireNotNull(result) { "The tool gave no result." }
            val text = result.text.substringBefore(NEXT)
            return ToolResult(
                text = text,
                summary = result.summary,
                locations = (result.outputs.firstOrNull { it.kind == "locations" }?.value as? List<*>)
                    .orEmpty().filterIsInstance<CodeLocation>(),
                widget = result.outputs.firstOrNull { it.kind == "card" }?.value as? WidgetResponse,
                next = result.text.substringAfter(NEXT, "").ifEmpty { null },
            )
        }

        internal const val NEXT = "\nNext: "
    }
}
