/*
 * Keeps the provider choice, model, thinking level, local endpoint and one key per provider in a
 * single JSON file, which is read once at construction into a volatile snapshot. Every change goes
 * through a synchronized method: it validates the input, builds a new Saved, writes it through a
 * temp file with an atomic move, swaps the snapshot and returns a fresh status. Readers do not
 * lock; each one copies the snapshot once, so a single call sees one whole version. Gemini keys
 * can fall back to environment variables, the local endpoint can fall back to
 * LOCAL_MODEL_ENDPOINT, and a CLI provider counts as ready when an executable of that name is on
 * PATH.
 */
package com.altatix.ai

import com.altatix.ai.usage.Pricing
import com.altatix.client.Json
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import tools.jackson.module.kotlin.readValue

/**
 * The editable key and preference store: one JSON file ([FILE]) in [folder] holding the chosen provider, model,
 * thinking level, local endpoint and a key per provider. A key may also come from [env] (GEMINI_API_KEY,
 * GOOGLE_API_KEY), and the coding CLIs are looked up on its PATH.
 */
class AiCredentials(private val folder: Path, private val env: Map<String, String> = System.getenv()) {

    /** The saved file's contents. */
    private data class Saved(
        val provider: String? = null,
        val model: String? = null,
        val thinking: String? = null,
        val endpoint: String? = null,
        val keys: Map<String, String> = emptyMap(),
    )

    /**
     * FILE also serves as the prefix of the temp file that write() creates next to it.
     */
    private val file = folder.resolve(FILE)

    /**
     * The field is volatile so that unsynchronized readers see the snapshot set by the last write.
     * A missing file starts from an empty Saved.
     */
    @Volatile
    private var saved: Saved = if (Files.exists(file)) Json.mapper.readValue(file.toFile()) else Saved()

    /** Saves [apiKey] for [provider] and chooses that provider (and [model], when given). */
    @Synchronized
    fun save(apiKey: String, model: String?, provider: String): AiStatus {
        /**
         * The provider is resolved before the blank-key check, so an unknown provider fails first.
         * Aliases resolve here, so "anthropic" is stored under "claude".
         */
        val id = known(provider)
        if (apiKey.isBlank()) throw AiFailure("AI_SETTING_INVALID", "Paste the key first.")
        /**
         * The trimmed key replaces any earlier key for that provider; the keys of other providers
         * stay as they are.
         */
        return write(chosen(saved, id, model).let { it.copy(keys = it.keys + (id to apiKey.trim())) })
    }

    /** Saves the preferences that are given; a blank value clears one. */
    @Synchronized
    fun savePreferences(model: String?, thinking: String?, provider: String?, endpoint: String?): AiStatus {
        // When a provider is given, chosen() applies the model as well. It keeps the old model
        // only if the provider is unchanged. Example: with "gemini"/"x" saved, switching to
        // "local" with a null model yields a null model.
        var next = provider?.let { chosen(saved, known(it), model) } ?: saved
        // A blank model clears the saved one, so settings() falls back to the provider's default.
        if (provider == null && model != null) next = next.copy(model = model.trim().ifEmpty { null })
        if (thinking != null) {
            // The level is trimmed and lowercased, so "High " becomes "high". A blank value clears
            // it.
            val level = thinking.trim().lowercase().ifEmpty { null }
            if (level != null && level !in AiSettings.THINKING) {
                throw AiFailure("AI_SETTING_INVALID", "The thinking level is one of: ${AiSettings.THINKING.joinToString()}.")
            }
            next = next.copy(thinking = level)
        }
        if (endpoint != null) {
            val url = endpoint.trim().trimEnd('/').ifEmpty { null }
            if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
                throw AiFailure("AI_SETTING_INVALID", "The endpoint is an http:// or https:// address.")
            }
            next = next.copy(endpoint = url)
        }
        // Every check above throws before this point, so an invalid setting leaves both the file
        // and the snapshot unchanged.
        return write(next)
    }

    /** Removes the chosen provider's saved key. */
    @Synchronized
    fun remove(): AiStatus = write(saved.copy(keys = saved.keys - (saved.provider ?: "")))

    /** The provider's own saved key. */
    fun apiKey(provider: String): String? = saved.keys[provider]

    /** The effective settings. */
    fun settings(): AiSettings {
        // The snapshot is read once, so every field below comes from the same version.
        val s = saved
        val provider = s.provider.orEmpty()
        // A provider is available only when it is non-empty and ready. The light model is offered
        // only while no model is saved, because a chosen model replaces both.
        return AiSettings(
            available = provider.isNotEmpty() && ready(provider, s),
            provider = provider,
            model = s.model ?: AiSettings.defaultModel(provider),
            lightModel = AiSettings.lightModel(provider).takeIf { s.model == null },
            thinking = s.thinking,
            apiKey = key(provider, s),
            endpoint = endpoint(s),
        )
    }

    /** What is answering and whether each provider is ready. */
    fun status(): AiStatus {
        val s = saved
        val settings = settings()
        val id = settings.provider.ifEmpty { null }
        val key = id?.let { key(it, s) }
        // The key hint shows only the last four characters, so a key ending "abcd" appears as
        // "…abcd". Local is never priced and is reported as unmetered.
        return AiStatus(
            available = settings.available,
            provider = id?.let { LABELS[it] },
            model = settings.model.ifEmpty { null },
            keySource = id?.let { keySource(it, s) },
            priced = id != "local" && Pricing.BUILT_IN.containsKey(settings.model),
            lightModel = settings.lightModel,
            keyHint = key?.let { "…" + it.takeLast(4) },
            keySaved = id != null && s.keys.containsKey(id),
            keyEditable = true,
            thinking = s.thinking,
            providerId = id,
            providers = AiSettings.PROVIDERS.map { provider(it, s) },
            endpoint = if (id == "local") settings.endpoint else null,
            unmetered = id == "local",
        )
    }

    /** The installed program of a coding CLI, found on the PATH. */
    fun program(name: String): Path? =
        env["PATH"].orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }
            .map { Path.of(it, name) }.firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }

    /**
     * The argument is accepted as an id or an alias in any case; anything else throws an AiFailure
     * that lists the ids.
     */
    private fun known(provider: String) = AiSettings.provider(provider)
        ?: throw AiFailure("AI_SETTING_INVALID", "The provider is one of: ${AiSettings.PROVIDERS.joinToString()}.")

    /** [id] chosen, with [model] or, when the provider changes, its default. */
    private fun chosen(s: Saved, id: String, model: String?) =
        s.copy(provider = id, model = model?.trim()?.ifEmpty { null } ?: s.model.takeIf { s.provider == id })

    private fun write(next: Saved): AiStatus {
        // This creates the folder on the first save.
        Files.createDirectories(folder)
        // The temp file sits in the same folder, so the move below stays on one filesystem.
        val temp = Files.createTempFile(folder, FILE, ".tmp")
        // Setting POSIX permissions throws on filesystems without them; there the file keeps its
        // default permissions.
        runCatching { Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------")) }
        Json.mapper.writeValue(temp.toFile(), next)
        // Readers of the file see either the old JSON or the new, never a partial write. If the
        // move throws, the snapshot stays as it was.
        Files.move(temp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE)
        // The snapshot changes only after the file is in place.
        saved = next
        return status()
    }

    /**
     * A saved key wins. Otherwise GEMINI_API_KEY and then GOOGLE_API_KEY are tried, and blank
     * values are skipped. Other providers have no variable names, so without a saved key they get
     * null.
     */
    private fun key(provider: String, s: Saved): String? =
        s.keys[provider] ?: ENV_KEYS[provider].orEmpty().firstNotNullOfOrNull { env[it]?.takeIf(String::isNotBlank) }

    /**
     * This yields "saved" or "environment (NAME)" for the first non-blank variable, following the
     * same order as key().
     */
    private fun keySource(provider: String, s: Saved): String? =
        if (s.keys.containsKey(provider)) "saved"
        else ENV_KEYS[provider].orEmpty().firstOrNull { !env[it].isNullOrBlank() }?.let { "environment ($it)" }

    /**
     * A saved endpoint wins over the environment variable. The variable only has trailing slashes
     * removed; it is not checked for an http scheme.
     */
    private fun endpoint(s: Saved) = s.endpoint ?: env[ENDPOINT_ENV]?.takeIf(String::isNotBlank)?.trimEnd('/')

    /**
     * Gemini needs a key and local needs an endpoint; any other id needs an executable of that
     * name on PATH.
     */
    private fun ready(provider: String, s: Saved) = when (provider) {
        "gemini" -> key(provider, s) != null
        "local" -> endpoint(s) != null
        else -> program(provider) != null
    }

    private fun provider(id: String, s: Saved): ProviderStatus {
        val ready = ready(id, s)
        val detail = when (id) {
            "gemini" -> keySource(id, s)?.let { "Key $it." } ?: "Needs an API key from Google AI Studio."
            "local" -> endpoint(s)?.let { "OpenAI-compatible server at $it." } ?: "Set the address of an OpenAI-compatible server (Ollama, LM Studio, llama.cpp)."
            else -> program(id)?.let { "Installed at $it." } ?: "`$id` is not installed (not found on the PATH)."
        }
        // getValue throws for an id missing from LABELS or SENDS_TO. Every id in PROVIDERS has a
        // label, and every id except local has a SENDS_TO entry.
        return ProviderStatus(
            id, LABELS.getValue(id), ready, detail,
            needsKey = id == "gemini",
            signIn = SIGN_IN[id],
            kind = when (id) { "gemini" -> "cloud"; "local" -> "local"; else -> "cli" },
            sendsTo = if (id == "local") endpoint(s) ?: "your own server" else SENDS_TO.getValue(id),
        )
    }

    companion object {
        const val FILE = "ai-settings.json"
        const val ENDPOINT_ENV = "LOCAL_MODEL_ENDPOINT"

        /**
         * Only gemini has environment key names.
         */
        private val ENV_KEYS = mapOf("gemini" to listOf("GEMINI_API_KEY", "GOOGLE_API_KEY"))
        private val LABELS = mapOf("gemini" to "Gemini", "claude" to "Claude Code", "codex" to "Codex", "local" to "Local model")
        private val SIGN_IN = mapOf("claude" to "Run `claude` in a terminal once and sign in.", "codex" to "Run `codex login` in a terminal.")
        private val SENDS_TO = mapOf(
            "gemini" to "Google (Gemini API)",
            "claude" to "Anthropic, through Claude Code",
            "codex" to "OpenAI, through Codex",
        )
    }
}
