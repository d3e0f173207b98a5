package com.altatix.assistant.usage

import com.altatix.client.response.AgentTurnResponse
import kotlin.comparisons.compareValues

/** Heaviest turn first, by input plus output tokens. */
internal class UsageReportTurnsInlinedCompareByDescendingClosure : Comparator<AgentTurnResponse> {
    override fun compare(a: AgentTurnResponse, b: AgentTurnResponse) =
        compareValues(b.inputTokens + b.outputTokens, a.inputTokens + a.outputTokens)
}
