package com.altatix.ai

/**
 * The effective engine settings. [available] is false until a provider is chosen and ready.
 * [historyMessages] is the verbatim tail replayed each turn; older messages are folded into a summary.
 */
data class AiSettings(
    val available: Boolean,
    val provider: String,
    val model: String,
    val lightModel: String?,
    val thinking: String?,
    val apiKey: String?,
    val endpoint: String?,
    val maxRounds: Int = 12,
    val historyMessages: Int = 20,
) {
    /** A coding CLI reads the folder itself. */
    val readsFolder: Boolean get() = provider in CLIS

    companion object {
        val PROVIDERS = listOf("gemini", "claude", "codex", "local")
        val CLIS = listOf("claude", "codex")
        val THINKING = listOf("none", "minimal", "low", "medium", "high")

        private val ALIASES = mapOf(
            "google" to "gemini", "google-gemini" to "gemini", "gemini-api" to "gemini",
            "anthropic" to "claude", "claude-code" to "claude", "claudecode" to "claude",
            "openai" to "codex", "openai-codex" to "codex", "codex-cli" to "codex",
            "ollama" to "local", "lm-studio" to "local", "lmstudio" to "local", "llama.cpp" to "local",
            "openai-compatible" to "local", "local-model" to "local",
        )

        /** The provider id for a name or alias in any case and spacing, or null. */
        fun provider(name: String): String? {
            val key = name.trim().lowercase().replace(Regex("[\\s_]+"), "-")
            return key.takeIf { it in PROVIDERS } ?: ALIASES[key]
        }

        /** The model a provider uses when none is chosen; a local endpoint has none of its own. */
        fun defaultModel(provider: String): String = when (provider) {
            "gemini" -> "gemini-2.5-flash"
            "claude" -> "sonnet"
            "codex" -> "gpt-5-codex"
            else -> ""
        }

        /** The smaller model for small jobs (titles, follow-ups), or null to use the main one. */
        fun lightModel(provider: String): String? = when (provider) {
            "gemini" -> "gemini-2.5-flash-lite"
            "claude" -> "haiku"
            else -> null
        }
    }
}
