package com.altatix.client.request

/** A demo to record in the app at [origin]: [setup] steps first, then its [scenes]. */
data class DemoCaptureRequest(
    val origin: String,
    val scenes: List<DemoScene>,
    val title: String? = null,
    val summary: String? = null,
    val start: String? = null,
    val demo: String? = null,
    val setup: List<DemoStep> = emptyList(),
    val conversationId: String? = null,
)
