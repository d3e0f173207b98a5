package com.altatix.ai

/** The model and thinking level one turn asks for; null means the saved default. */
data class ModelChoice(val model: String?, val thinking: String?) {
    companion object {
        val NONE = ModelChoice(null, null)
    }
}
