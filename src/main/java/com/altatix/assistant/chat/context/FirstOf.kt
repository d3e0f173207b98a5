package com.altatix.assistant.chat.context

/**
 * The section of the first provider, in order, that has one.
 */
class FirstOf(
    override val id: String,
    private val providers: List<ContextProvider>,
) : ContextProvider {
    /**
     * Stops at the first non-null section, so later providers are not asked.
     */
    override suspend fun provide(asked: Asked): ContextSection? =
        providers.firstNotNullOfOrNull { it.provide(asked) }
}
