package com.altatix.ai.agent

/** Checked before each tool call runs. */
interface ToolAdmission {
    suspend fun admit(call: ToolCall, tool: AgentTool): AdmissionDecision

    companion object {
        /** Asks each admission in order; the first that does not admit decides. */
        fun all(vararg admissions: ToolAdmission): ToolAdmission = object : ToolAdmission {
            override suspend fun admit(call: ToolCall, tool: AgentTool): AdmissionDecision {
                for (admission in admissions) {
                    val decision = admission.admit(call, tool)
                    if (decision != AdmissionDecision.Admit) return decision
                }
                return AdmissionDecision.Admit
            }
        }
    }
}

/** Whether a call runs, or is answered without running. */
sealed interface AdmissionDecision {
    /** Run the tool. */
    data object Admit : AdmissionDecision

    /** Do not run it; the model gets [result] instead. */
    data class Answer(val result: ToolResult) : AdmissionDecision
}
