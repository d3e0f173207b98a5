package com.altatix.assistant.chat.context

import com.altatix.assistant.chat.Conversation
import com.altatix.assistant.chat.Turn
import com.altatix.client.request.ChatContextRequest

/**
 * What a question is read against: the turn being answered and its conversation.
 */
class Asked(val turn: Turn, val conversation: Conversation) {
    /**
     * Read from the turn on each access. Null when the turn has none.
     */
    val context: ChatContextRequest? get() = turn.context
}
