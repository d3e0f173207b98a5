package com.altatix.chatagent

/** Ids of the cards tools show. */
object Widgets {
    /** The card of one tool call: unique within its turn. */
    fun id(context: ToolContext): String = "${context.turnId}:${context.callId}"
}
