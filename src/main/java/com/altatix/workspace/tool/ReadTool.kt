package com.altatix.workspace.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.client.response.CodeLocation
import tools.jackson.databind.JsonNode

/** A read-only, citable read of the open folder, run by the loop as it is. */
interface ReadTool : AgentTool

/** A read's result: [text] for the model (ending with a "Next:" line when [next] is given), its [summary] and [locations]. */
internal fun found(text: String, summary: String, locations: List<CodeLocation> = emptyList(), next: String? = null) =
    ToolResult(
        text + (next?.let { "\nNext: $it" } ?: ""),
        ToolStatus.SUCCESS,
        listOf(ToolOutput("summary", summary), ToolOutput("locations", locations)),
    )

/** A refused read: [why], then what to do instead. */
internal fun refusal(why: String, next: String) = ToolResult.refused("$why\nNext: $next")

/** The text argument [name], trimmed, or null when missing or blank. */
internal fun JsonNode.text(name: String): String? =
    get(name)?.takeIf { !it.isNull && !it.isContainer }?.asString()?.trim()?.ifEmpty { null }

/** Prefixes each line of [text] with its number, counting from [startLine]. */
fun numbered(text: String, startLine: Int): String {
    val lines = text.lines()
    val width = (startLine + lines.size - 1).toString().length
    return lines.mapIndexed { i, line -> "${(startLine + i).toString().padStart(width)} | $line" }.joinToString("\n")
}
