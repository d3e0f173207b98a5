package com.altatix.assistant.chat

import com.altatix.ai.ModelChoice
import com.altatix.chatagent.Agent
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.request.MediaAttachment
import java.time.Instant

/**
 * One unit of work for the agent loop: the question plus the optional user context.
 */
class Turn(
    val id: String,
    val conversationId: String,
    val question: String,
    val context: ChatContextRequest?,
    val askedAt: Instant = Instant.now(),
    val attachments: List<MediaAttachment> = emptyList(),
    val choice: ModelChoice = ModelChoice.NONE,
    val agent: Agent,
) {
    /** Whether the user's context allows edits; false without a context. */
    val canEdit: Boolean get() = context?.edits == true
}
