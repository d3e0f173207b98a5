package com.altatix.chatagent

/** The turn a tool call runs in. */
data class ToolContext(
    val turnId: String,
    val callId: String,
    val skills: ActiveSkills,
    val canEdit: Boolean,
    val conversationId: String,
    val found: ActiveTools,
)
