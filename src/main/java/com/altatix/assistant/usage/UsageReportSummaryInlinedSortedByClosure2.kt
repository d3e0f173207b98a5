package com.altatix.assistant.usage

import kotlin.comparisons.compareValues

internal class UsageReportSummaryInlinedSortedByClosure2 : Comparator<Map.Entry<String, *>> {
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>) = compareValues(a.key, b.key)
}
