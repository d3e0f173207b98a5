package com.altatix.assistant.usage

import com.altatix.client.response.AgentTurnResponse
import kotlin.comparisons.compareValues

internal class UsageReportTurnsInlinedSortedByDescendingClosure : Comparator<AgentTurnResponse> {
    override fun compare(a: AgentTurnResponse, b: AgentTurnResponse) = compareValues(b.startedAt, a.startedAt)
}
