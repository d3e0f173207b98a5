package com.altatix.ai.session

/** Bounds what is shown to the model. */
object RunawayGuard {
    /**
     * [source] cut to at most [max] characters at a whole line (a single longer line is cut where
     * it reaches max), then a note of what was left out and [fetch], how to get the rest.
     */
    fun lines(source: String, max: Int, fetch: String): String {
        if (source.length <= max) return source
        val cut = source.lastIndexOf('\n', max).takeIf { it > 0 } ?: max
        val rest = source.substring(cut).trimStart('\n')
        return source.substring(0, cut) +
            "\n… ${rest.lines().size} more lines (${rest.length} characters) left out. $fetch"
    }
}
