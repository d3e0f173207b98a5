/*
 * Relays each upstream (Long, ChatEvent) pair downstream with its offset narrowed to Int.
 */
package com.altatix.assistant

import com.altatix.client.response.ChatEvent

import kotlinx.coroutines.flow.FlowCollector

/** @see MappedFollowFlow */
class MappedFollowCollector(
    private val downstream: FlowCollector<Pair<Int, ChatEvent>>,
) : FlowCollector<Pair<Long, ChatEvent>> {
    override suspend fun emit(value: Pair<Long, ChatEvent>) {
        val (index, event) = value
        // Offsets above Int.MAX_VALUE wrap, since toInt keeps only the low 32 bits.
        downstream.emit(index.toInt() to event)
    }
}
