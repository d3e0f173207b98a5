package com.altatix.client.request

/** A demo: its scenes, each a few steps in the app shown with a caption. */
data class DemoScript(
    val title: String,
    val summary: String = "",
    val scenes: List<DemoScene> = emptyList(),
    val origin: String? = null,
    val start: String? = null,
    val setup: List<DemoStep> = emptyList(),
)

/** One scene of a demo; [focus] is what it points at. */
data class DemoScene(
    val id: String,
    val title: String,
    val caption: String,
    val steps: List<DemoStep> = emptyList(),
    val focus: DemoTarget? = null,
)

/** One action in the app ("click", "fill"…) on a [target], with a [value] to type. */
data class DemoStep(val action: String, val target: DemoTarget? = null, val value: String? = null)

/** An element of the page, found [by] role, label, text, placeholder or title. */
data class DemoTarget(val by: String, val name: String, val role: String? = null, val exact: Boolean = true)
