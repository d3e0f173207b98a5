package com.altatix.ai

/** What is answering: the chosen provider and model, where the key comes from, and each provider's readiness. */
data class AiStatus(
    val available: Boolean,
    val provider: String?,
    val model: String?,
    val keySource: String?,
    val priced: Boolean,
    val lightModel: String?,
    val keyHint: String?,
    val keySaved: Boolean,
    val keyEditable: Boolean,
    val thinking: String?,
    val providerId: String?,
    val providers: List<ProviderStatus>,
    val endpoint: String?,
    val unmetered: Boolean,
)

/**
 * One provider: whether it is [ready] and why ([detail]), whether it [needsKey], how to sign in to a CLI,
 * its [kind] ("cloud", "cli", "local") and where questions are sent.
 */
data class ProviderStatus(
    val id: String,
    val label: String,
    val ready: Boolean,
    val detail: String,
    val needsKey: Boolean,
    val signIn: String?,
    val kind: String,
    val sendsTo: String,
)
