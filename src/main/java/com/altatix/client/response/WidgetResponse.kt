package com.altatix.client.response

/** A card shown in the chat: the front end's [component] drawn from [data]. */
data class WidgetResponse(
    val id: String,
    val component: String,
    val title: String,
    val data: Map<String, Any?> = emptyMap(),
)
