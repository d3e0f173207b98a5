package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolStatus
import java.util.UUID
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.databind.JsonNode
import com.altatix.ai.agent.ToolResult as LoopResult

/** An [AiTool] run for the loop with the turn's [context], under the tool's timeout. */
class RegistryTool(private val tool: AiTool, private val context: ToolContext) : AgentTool by tool {

    override suspend fun run(args: JsonNode): LoopResult {
        val done = try {
            withTimeoutOrNull(tool.timeoutMillis) { tool.call(args, context.copy(callId = UUID.randomUUID().toString())) }
                ?: return LoopResult("${tool.name} did not finish in ${tool.timeoutMillis / 1000} s.", ToolStatus.FAILED)
        } catch (refusal: ToolFailure) {
            return LoopResult.refused(refusal.message.orEmpty() + refusal.hint?.let { ToolRegistry.NEXT + it }.orEmpty())
        }
        return LoopResult(
            done.text + done.next?.let { ToolRegistry.NEXT + it }.orEmpty(),
            ToolStatus.SUCCESS,
            listOf(ToolOutput("summary", done.summary), ToolOutput("locations", done.locations), ToolOutput("card", done.widget)),
        )
    }

    companion object {
        /** The registry's tools for the loop: its AiTools run with [context], the other tools as they are. */
        fun all(registry: ToolRegistry, context: ToolContext): List<AgentTool> =
            registry.tools.map { if (it is AiTool) RegistryTool(it, context) else it }
    }
}
