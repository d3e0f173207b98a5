package com.altatix.assistant.chat

import com.altatix.ai.agent.AdmissionDecision
import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolAdmission
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.chatagent.ToolRegistry
import com.altatix.chatagent.writes

/**
 * Refuses the tools that write while editing is switched off. The refusal comes back as a result the agent sees, so it
 * names the change instead of making it.
 */
class EditsOff(private val registry: ToolRegistry, private val canEdit: Boolean) : ToolAdmission {

    override suspend fun admit(call: ToolCall, tool: AgentTool): AdmissionDecision {
        // While edits are on, every call is admitted, whatever the tool writes.
        if (canEdit) return AdmissionDecision.Admit
        // A name the registry does not know is admitted; only a registered tool marked as writing
        // is refused.
        val known = registry.find(call.name) ?: return AdmissionDecision.Admit
        // The tool does not run; the agent gets ANSWER as its result.
        return if (known.writes) AdmissionDecision.Answer(ANSWER) else AdmissionDecision.Admit
    }

    private companion object {
        /** The answer an edit gets while edits are switched off. */
        val ANSWER: ToolResult =
            ToolResult(
                "Not run: editing is switched off for this question.\n" +
                    "Next: say what you would change and where; the user can switch edits on in the chat.",
                ToolStatus.REFUSED,
                listOf(ToolOutput("summary", "Edits are off")),
            )
    }
}
