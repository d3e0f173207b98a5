/*
 * Copies each field of an AI status or model list into the matching client response field under
 * the same name, and maps nested providers and models element by element, keeping their order.
 */
package com.altatix.assistant

import com.altatix.ai.AiStatus
import com.altatix.ai.provider.ModelList
import com.altatix.client.response.AiModelListResponse
import com.altatix.client.response.AiModelOption
import com.altatix.client.response.AiProviderResponse
import com.altatix.client.response.AiStatusResponse

/**
 * The mappings from the AI domain types onto the response types.
 */
fun AiStatus.toResponse(): AiStatusResponse = AiStatusResponse(
    available = available,
    provider = provider,
    model = model,
    keySource = keySource,
    priced = priced,
    lightModel = lightModel,
    keyHint = keyHint,
    keySaved = keySaved,
    keyEditable = keyEditable,
    thinking = thinking,
    providerId = providerId,
    providers = providers.map {
        // Arguments are passed by position, so this order has to follow the AiProviderResponse
        // constructor's parameter order.
        AiProviderResponse(it.id, it.label, it.ready, it.detail, it.needsKey, it.signIn, it.kind, it.sendsTo)
    },
    endpoint = endpoint,
    unmetered = unmetered,
)

/**
 * An empty models list yields an empty response list.
 */
fun ModelList.toResponse(): AiModelListResponse = AiModelListResponse(
    provider = provider,
    source = source,
    asOf = asOf,
    note = note,
    models = models.map { AiModelOption(it.id, it.label, it.note, it.older) },
)
