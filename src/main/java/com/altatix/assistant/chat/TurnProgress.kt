package com.altatix.assistant.chat

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.ToolCallResponse
import com.altatix.client.response.WidgetResponse

/**
 * What one turn has collected so far.
 */
class TurnProgress {
    /** The tool calls made in this turn. */
    val calls = mutableListOf<ToolCallResponse>()

    /** The widgets produced in this turn. */
    val widgets = mutableListOf<WidgetResponse>()

    /** The code locations exposed in this turn. */
    val seen = mutableListOf<CodeLocation>()

    /** The number of sources counted for this turn. */
    var sources = 0

    /** The source id of each cited read of this turn, keyed by its [com.altatix.chatagent.ToolSignature]. */
    val reads = HashMap<String, String>()

    /**
     * Volatile, so a write from one thread is seen by reads on other threads. Starts false.
     */
    @Volatile
    var own = false
}
