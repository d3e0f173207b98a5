package com.altatix.assistant.usage

import com.altatix.ai.usage.ModelCall
import kotlin.comparisons.compareValues

internal class UsageReportTurnsLambdaInlinedCompareByClosure2x1 : Comparator<ModelCall> {
    override fun compare(a: ModelCall, b: ModelCall) = compareValues(a.round ?: Int.MAX_VALUE, b.round ?: Int.MAX_VALUE)
}
