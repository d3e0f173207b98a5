/*
 * Gives the user's model choices for one provider. For "local" the caller's callback supplies the
 * endpoint and ids. For "gemini" with a non-blank key, the provider's models endpoint is queried
 * over HTTP. In every other case, and whenever that query fails or finds nothing, a fixed built-in
 * list is used. Errors from either query are caught with runCatching, so they never escape list;
 * they only change the source and note of the result.
 */
package com.altatix.ai.provider

import com.altatix.client.Json
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** The models the user may switch to, per provider. */
object ModelCatalog {
    /**
     * The as-of stamp of the built-in list, returned only with the "built-in" source.
     */
    const val AS_OF = "2025-11-01"

    /**
     * The key is appended URL-encoded in gemini, so it must stay the last query parameter.
     */
    private const val GEMINI_MODELS = "https://generativelanguage.googleapis.com/v1beta/models?pageSize=200&key="

    /**
     * Keyed by provider name; a provider missing here gets an empty built-in list.
     */
    private val BUILT_IN = mapOf(
        "gemini" to listOf(
            ModelOption("gemini-2.5-flash", "Gemini 2.5 Flash", "fast, the default"),
            ModelOption("gemini-2.5-pro", "Gemini 2.5 Pro", "deeper answers, slower"),
            ModelOption("gemini-2.5-flash-lite", "Gemini 2.5 Flash-Lite", "cheapest"),
            ModelOption("gemini-3-pro-preview", "Gemini 3 Pro (preview)"),
            ModelOption("gemini-2.0-flash", "Gemini 2.0 Flash", older = true),
        ),
        "claude" to listOf(
            ModelOption("sonnet", "Claude Sonnet", "the default"),
            ModelOption("opus", "Claude Opus", "deeper answers, slower"),
            ModelOption("haiku", "Claude Haiku", "fastest"),
        ),
        "codex" to listOf(
            ModelOption("gpt-5-codex", "GPT-5 Codex", "the default"),
            ModelOption("gpt-5", "GPT-5"),
            ModelOption("gpt-5-mini", "GPT-5 mini", "fastest"),
        ),
    )

    /**
     * One client is shared by all calls: a 5-second connect timeout here, and a 10-second request
     * timeout set on each request.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()

    /**
     * The provider's own list when it can be asked (gemini with [key]; local through [local], which gives
     * the endpoint and its model ids), else the built-in list.
     */
    fun list(provider: String, key: String?, local: () -> Pair<String, List<String>>): ModelList {
        if (provider == "local") {
            // A throwing callback counts as no endpoint and no ids.
            val (endpoint, ids) = runCatching(local).getOrDefault("" to emptyList())
            // An empty endpoint is reported as "none set" rather than left blank.
            val note = if (ids.isEmpty()) "No models listed at ${endpoint.ifEmpty { "the local endpoint (none set)" }}." else null
            return ModelList(provider, "provider", null, note, ids.map { ModelOption(it, it) })
        }
        val builtIn = BUILT_IN[provider].orEmpty()
        if (provider == "gemini" && !key.isNullOrBlank()) {
            // A thrown error, a non-200 status or an empty id list leaves this block without
            // returning, which falls through to the built-in list.
            runCatching { gemini(key) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { asked ->
                val known = builtIn.associateBy { it.id }
                // The order follows Google's response. A known id keeps its built-in label and
                // notes; an unknown one such as "gemini-exp-x" uses its id as the label.
                return ModelList(provider, "provider", null, null, asked.map { known[it] ?: ModelOption(it, it) })
            }
        }
        // For gemini, reaching here means the key was missing or blank, or the query failed.
        val note = if (provider == "gemini") "Google could not be asked; this is the built-in list." else null
        // An unknown provider gets an empty list with no note.
        return ModelList(provider, "built-in", AS_OF, note, builtIn)
    }

    /** Gemini's models that can generate content. */
    private fun gemini(key: String): List<String> {
        val request = HttpRequest.newBuilder(URI.create(GEMINI_MODELS + URLEncoder.encode(key, Charsets.UTF_8)))
            .timeout(Duration.ofSeconds(10)).build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // The exception thrown here is caught by runCatching in list.
        check(response.statusCode() == 200) { "HTTP ${response.statusCode()}" }
        // A body without "models" yields an empty list. Names lose their "models/" prefix, and
        // only ids starting with "gemini" that support generateContent are kept.
        return Json.mapper.readTree(response.body()).path("models")
            .filter { m -> m.path("supportedGenerationMethods").any { it.asString("") == "generateContent" } }
            .map { it.path("name").asString("").removePrefix("models/") }
            .filter { it.startsWith("gemini") }
    }
}
