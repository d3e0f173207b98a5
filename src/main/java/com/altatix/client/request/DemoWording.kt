package com.altatix.client.request

/** New words for a demo: its title, summary and scene texts. */
data class DemoWording(
    val demo: String? = null,
    val title: String? = null,
    val summary: String? = null,
    val scenes: List<DemoSceneWording> = emptyList(),
    val conversationId: String? = null,
)

/** New words for the scene [id]. */
data class DemoSceneWording(val id: String, val title: String? = null, val caption: String? = null)
