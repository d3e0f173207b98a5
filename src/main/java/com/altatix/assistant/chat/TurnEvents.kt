package com.altatix.assistant.chat

import com.altatix.client.response.ChatEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/**
 * The events of each turn, kept in memory at offsets 0, 1, 2… and sent live to whoever follows.
 * A turn is open from [open] until its first "done"; the logs of the last [KEPT] ended turns are kept.
 */
class TurnEvents {
    private class Log {
        val events = ArrayList<ChatEvent>()
        val count = MutableStateFlow(0)
        var done = false
    }

    private val logs = HashMap<String, Log>()
    private val ended = ArrayDeque<String>()

    /** Starts the log of [turnId]. */
    fun open(turnId: String) {
        synchronized(this) { logs.getOrPut(turnId) { Log() } }
    }

    /** Appends [event] to the turn's log; the first "done" ends it and later events are dropped. */
    fun publish(turnId: String, event: ChatEvent) {
        synchronized(this) {
            // An event for a turn that was never opened, or has ended, is dropped without notice.
            val log = logs[turnId]?.takeUnless { it.done } ?: return
            log.events.add(event)
            if (event.type == DONE) {
                log.done = true
                ended.addLast(turnId)
                // Only ended turns enter the queue, so an open turn's log is never evicted here.
                if (ended.size > KEPT) logs.remove(ended.removeFirst())
            }
            // Set after the add and the done flag, so a woken follower finds both in place.
            log.count.value = log.events.size
        }
    }

    /** Whether the turn has started and not ended. */
    fun isOpen(turnId: String): Boolean = synchronized(this) { logs[turnId]?.done == false }

    /** Whether the turn's log is kept, running or ended. */
    fun known(turnId: String): Boolean = synchronized(this) { turnId in logs }

    /**
     * The turn's events from offset [after] on, as (offset, event): the kept ones, then the live
     * ones until "done". Null for a turn whose log is not kept.
     */
    fun follow(turnId: String, after: Int): Flow<Pair<Long, ChatEvent>>? {
        // The log is taken once, so a follower keeps reading it even after it is evicted.
        val log = synchronized(this) { logs[turnId] } ?: return null
        return flow {
            var next = after.coerceAtLeast(0)
            while (true) {
                val (batch, done) = synchronized(this@TurnEvents) {
                    val size = log.events.size
                    (if (next < size) log.events.subList(next, size).toList() else emptyList()) to log.done
                }
                for (event in batch) emit(next++.toLong() to event)
                if (done) return@flow
                // The count is a state flow set on every publish, so an event that lands before
                // this wait still wakes it.
                log.count.first { it > next || log.done }
            }
        }
    }

    private companion object {
        const val DONE = "done"
        const val KEPT = 200
    }
}
