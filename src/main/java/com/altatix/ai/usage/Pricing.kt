package com.altatix.ai.usage

/** Dollars per million input and output tokens. */
data class Price(val inputPerMillion: Double, val outputPerMillion: Double)

/** The built-in price table, keyed by model id (without the provider). */
class Pricing(private val prices: Map<String, Price> = BUILT_IN, val source: String = "built-in list, $AS_OF") {
    fun current(): Map<String, Price> = prices

    /** The cost of a call to [model] ("provider/model" or a bare id); null when the model has no price. */
    fun cost(model: String, inputTokens: Long, outputTokens: Long): Double? =
        prices[model.substringAfter('/')]?.let { (inputTokens * it.inputPerMillion + outputTokens * it.outputPerMillion) / 1_000_000 }

    companion object {
        const val AS_OF = "2025-11-01"

        val BUILT_IN = mapOf(
            "gemini-3-pro-preview" to Price(2.0, 12.0),
            "gemini-2.5-pro" to Price(1.25, 10.0),
            "gemini-2.5-flash" to Price(0.30, 2.50),
            "gemini-2.5-flash-lite" to Price(0.10, 0.40),
            "gemini-2.0-flash" to Price(0.10, 0.40),
            "opus" to Price(5.0, 25.0),
            "claude-opus-4-5" to Price(5.0, 25.0),
            "sonnet" to Price(3.0, 15.0),
            "claude-sonnet-4-5" to Price(3.0, 15.0),
            "haiku" to Price(1.0, 5.0),
            "claude-haiku-4-5" to Price(1.0, 5.0),
            "gpt-5" to Price(1.25, 10.0),
            "gpt-5-codex" to Price(1.25, 10.0),
            "gpt-5.1-codex" to Price(1.25, 10.0),
            "gpt-5-mini" to Price(0.25, 2.0),
        )
    }
}
