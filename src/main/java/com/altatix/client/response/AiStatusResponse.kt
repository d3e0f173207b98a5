package com.altatix.client.response

/** What is answering: the chosen provider and model, where its key comes from, and each provider's state. */
data class AiStatusResponse(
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
    val providers: List<AiProviderResponse>,
    val endpoint: String?,
    val unmetered: Boolean,
)

/** One provider: whether it is [ready], why not ([detail]), and where it sends the code. */
data class AiProviderResponse(
    val id: String,
    val label: String,
    val ready: Boolean,
    val detail: String,
    val needsKey: Boolean,
    val signIn: String?,
    val kind: String,
    val sendsTo: String,
)

/** The models one provider offers, from its own list ([source]) or a built-in one as of [asOf]. */
data class AiModelListResponse(
    val provider: String,
    val source: String,
    val asOf: String?,
    val note: String?,
    val models: List<AiModelOption>,
)

/** A model to choose; [older] ones are listed apart. */
data class AiModelOption(val id: String, val label: String, val note: String?, val older: Boolean)

/** The local endpoint as resolved, and the models it serves. */
data class LocalModelsResponse(val endpoint: String, val models: List<String>)
