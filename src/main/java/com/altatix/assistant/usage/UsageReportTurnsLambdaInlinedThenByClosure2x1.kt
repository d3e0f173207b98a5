package com.altatix.assistant.usage

import com.altatix.ai.usage.ModelCall
import kotlin.comparisons.compareValues

internal class UsageReportTurnsLambdaInlinedThenByClosure2x1(private val previous: Comparator<ModelCall>) : Comparator<ModelCall> {
    override fun compare(a: ModelCall, b: ModelCall): Int = previous.compare(a, b).takeIf {
        it != 0
    } ?: compareValues(a.at, b.at)
}
