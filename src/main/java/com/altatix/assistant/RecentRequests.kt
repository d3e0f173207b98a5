package com.altatix.assistant

/**
 * The turn started for each recent request id.
 * Access-ordered LRU map: with accessOrder=true the eldest entry is the least
 * recently accessed one, evicted once the map holds more than 256 entries.
 */
class RecentRequests internal constructor() : LinkedHashMap<String, String>(64, 0.75f, true) {
    /**
     * Checked after every put, so the map never holds more than 256 entries.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean = size > 256
}
