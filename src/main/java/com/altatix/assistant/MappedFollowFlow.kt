package com.altatix.assistant

import com.altatix.client.response.ChatEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a turn's (Long, ChatEvent) flow onto (Int, ChatEvent) pairs.
 */
class MappedFollowFlow(
    private val upstream: Flow<Pair<Long, ChatEvent>>,
) : Flow<Pair<Int, ChatEvent>> {
    /**
     * No buffering: each upstream pair is converted and emitted in the collector's coroutine, one
     * at a time.
     */
    override suspend fun collect(collector: FlowCollector<Pair<Int, ChatEvent>>) {
        upstream.collect(MappedFollowCollector(collector))
    }
}
