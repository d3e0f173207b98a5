package com.altatix.assistant.usage

import com.altatix.client.response.AgentTurnResponse
import kotlin.comparisons.compareValues

internal class UsageReportTurnsInlinedThenByDescendingClosure(
    private val previous: Comparator<AgentTurnResponse>,
) : Comparator<AgentTurnResponse> {
    override fun compare(a: AgentTurnResponse, b: AgentTurnResponse): Int = previous.compare(a, b).takeIf {
        it != 0
    } ?: compareValues(b.startedAt, a.startedAt)
}
