package com.altatix.assistant.usage

import com.altatix.client.response.UsageRow
import kotlin.comparisons.compareValues

internal class UsageReportSummaryInlinedSortedByClosure<T : Comparable<T>> : Comparator<UsageRow<T>> {
    override fun compare(a: UsageRow<T>, b: UsageRow<T>) = compareValues(a.key, b.key)
}
