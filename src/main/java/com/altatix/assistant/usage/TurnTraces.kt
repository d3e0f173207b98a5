package com.altatix.assistant.usage

import com.altatix.ai.usage.ModelCall
import com.altatix.ai.usage.UsageRecorder
import com.altatix.assistant.chat.Message
import com.altatix.chatagent.score.TurnTrace

/**
 * Builds the [TurnTrace] for an answer from the model calls recorded for its turn.
 */
internal fun UsageRecorder.trace(answer: Message): TurnTrace = trace(answer, turnCalls(answer.turnId))

/** Overload taking the turn's calls directly; only calls with a round count as steps. */
internal fun trace(answer: Message, calls: List<ModelCall>): TurnTrace {
    // Calls with a null round are left out of both the step count and the tools sum.
    val steps = calls.filter { it.round != null }
    // With no round-bearing calls, steps and the tools sum are both zero.
    return TurnTrace(
        answer.toolCalls,
        steps.size,
        steps.sumOf { it.sent.tools },
    )
}
