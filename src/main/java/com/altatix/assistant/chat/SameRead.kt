package com.altatix.assistant.chat

import com.altatix.ai.agent.AdmissionDecision
import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolAdmission
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.chatagent.ToolRegistry
import com.altatix.chatagent.ToolSignature
import com.altatix.chatagent.isSource
import com.altatix.client.Json

/**
 * Refuses a source read whose result is on the page already. The model gets an
 * Answer pointing it at the earlier read instead of the same result twice.
 */
internal class SameRead(
    private val registry: ToolRegistry,
    private val reads: Map<String, String>,
    /** Is the call offered this turn? */
    private val offered: (String) -> Boolean = { true },
) : ToolAdmission {

    override suspend fun admit(call: ToolCall, tool: AgentTool): AdmissionDecision {
        // Only offered source reads with an identical earlier call are answered
        // from the earlier read; everything else runs.
        if (registry.find(call.name)?.isSource == true && offered(call.name)) {
            // The key is the tool name plus the arguments as Jackson writes them, so only an
            // identical name and serialized argument string finds the earlier read. Without a
            // match, the call runs.
            val earlier = reads[ToolSignature.of(call.name, Json.mapper.writeValueAsString(call.arguments))]
                ?: return AdmissionDecision.Admit
            // The answer is a success, so the model sees a result that names the earlier read's
            // label to cite, not an error to retry.
            return AdmissionDecision.Answer(
                ToolResult.success(
                    summary = "Not run again: this is the same call as the one whose result is above as [$earlier], read moments ago in this answer.\n" +
                        "Next: use [$earlier] and cite it as [$earlier]. If it did not answer the question, call a different tool or change the arguments, or tell the user what is missing.",
                    outputs = listOf(ToolOutput("summary", "Same as the earlier read $earlier; not run again")),
                ),
            )
        }
        return AdmissionDecision.Admit
    }
}
