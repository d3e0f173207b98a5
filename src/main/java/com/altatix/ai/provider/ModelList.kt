package com.altatix.ai.provider

/** The models a provider offers: from the provider itself ([source] "provider") or the built-in list dated [asOf]. */
data class ModelList(
    val provider: String,
    val source: String,
    val asOf: String?,
    val note: String?,
    val models: List<ModelOption>,
)

/** One model to switch to; [older] ones are kept for those who chose them. */
data class ModelOption(val id: String, val label: String, val note: String? = null, val older: Boolean = false)
