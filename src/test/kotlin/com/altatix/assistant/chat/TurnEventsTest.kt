/*
 * Checks TurnEvents, which keeps a log of events for each turn. A turn must be opened before
 * anything published to it is kept. follow(turn, offset) returns a flow of (index, event) pairs:
 * it replays the stored events from that offset and then streams live ones. The flow ends at the
 * first "done" event, which also closes the turn. A follow call for a turn that was never opened
 * returns null.
 */
package com.altatix.assistant.chat

import com.altatix.client.response.ChatEvent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TurnEventsTest {

    @Test
    fun `follow replays from the offset, then live events until the first done`() = runBlocking {
        val events = TurnEvents()
        events.open("t")
        listOf("a", "b").forEach { events.publish("t", ChatEvent("text", text = it)) }
        // UNDISPATCHED runs the follower up to its subscription at once, so "c" and "done" reach
        // it live while the turn is still open, not only through replay.
        val following = async(start = CoroutineStart.UNDISPATCHED) { events.follow("t", 1)!!.toList() }
        events.publish("t", ChatEvent("text", text = "c"))
        assertTrue(events.isOpen("t"))
        events.publish("t", ChatEvent("done"))
        // A second "done" after the first is not stored: the full replay below holds only a, b, c
        // and the first done.
        events.publish("t", ChatEvent("done", text = "late"))

        // Indices count from 0 in the turn's log (a=0, b=1, c=2, done=3), so following from 1
        // starts at "b" and ends with done at 3.
        val expected = listOf(1L to "b", 2L to "c", 3L to null)
        assertEquals(expected, following.await().map { (at, e) -> at to e.text })
        assertFalse(events.isOpen("t"))
        assertTrue(events.known("t"))
        // An ended turn is replayed whole, and a follower past its end gets nothing.
        assertEquals(4, events.follow("t", 0)!!.toList().size)
        // An offset of 9 is past the four stored events, which gives an empty flow rather than
        // null.
        assertEquals(emptyList<Any>(), events.follow("t", 9)!!.toList())
    }

    @Test
    fun `an unknown turn cannot be followed`() {
        val events = TurnEvents()
        // Without open, the publish is dropped and the turn stays unknown.
        events.publish("x", ChatEvent("text", text = "lost"))
        assertNull(events.follow("x", 0))
        assertFalse(events.known("x"))
        assertFalse(events.isOpen("x"))
    }
}
