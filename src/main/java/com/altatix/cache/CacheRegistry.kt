package com.altatix.cache

/** The app's caches, so they can be listed and cleared. */
class CacheRegistry {
    val spaces = mutableListOf<DiskSpace>()
    val caches = mutableMapOf<String, KeptAnswers<*>>()

    fun register(space: DiskSpace) {
        spaces += space
    }

    fun register(label: String, cache: KeptAnswers<*>) {
        caches[label] = cache
    }

    /** Empties every cache, in memory and on disk. */
    fun clear() {
        caches.values.forEach { it.clear() }
        spaces.forEach { it.clear() }
    }
}
