package com.altatix.cache

import java.security.MessageDigest
import java.util.HexFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Answers kept by (scope, slot), each valid for one fingerprint of what it was computed from.
 * A key is computed once at a time, in [scope], and its callers share the result; failures are not
 * kept. Memory follows [policy]; [keepOn] adds a disk tier written through [encode] and [decode].
 */
class KeptAnswers<T>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
    private val encode: (T) -> ByteArray,
    private val decode: (ByteArray) -> T,
) {
    private class Kept<T>(val fingerprint: String, val value: T, var used: Long)

    private class Pending<T>(val fingerprint: String, val answer: Deferred<T>)

    private val kept = LinkedHashMap<String, Kept<T>>(16, 0.75f, true)
    private val pending = HashMap<String, Pending<T>>()

    @Volatile
    private var disk: DiskSpace? = null

    /** Keeps answers in [space] too: read on a memory miss, written after each computation. */
    fun keepOn(space: DiskSpace) {
        disk = space
    }

    /** The answer kept for ([scope], [slot]) at [fingerprint], else the one [compute] gives. */
    suspend fun get(scope: String, slot: String, fingerprint: String, compute: suspend () -> T): T {
        val key = "$scope\u0000$slot"
        while (true) {
            val running = synchronized(this) {
                val now = System.currentTimeMillis()
                evict(now)
                kept[key]?.takeIf { it.fingerprint == fingerprint }?.let {
                    it.used = now
                    return it.value
                }
                pending.getOrPut(key) { start(key, fingerprint, compute) }
            }
            if (running.fingerprint == fingerprint) return running.answer.await()
            // Another fingerprint is being computed for this key: wait for it, then ask again.
            running.answer.join()
        }
    }

    /** Drops every answer kept in memory. */
    fun clear() = synchronized(this) { kept.clear() }

    private fun start(key: String, fingerprint: String, compute: suspend () -> T): Pending<T> {
        val answer = scope.async(start = CoroutineStart.LAZY) {
            val value = fromDisk(key, fingerprint) ?: compute().also { value ->
                disk?.put(key, (fingerprint + "\n").toByteArray() + encode(value))
            }
            synchronized(this@KeptAnswers) {
                kept[key] = Kept(fingerprint, value, System.currentTimeMillis())
                evict(System.currentTimeMillis())
            }
            value
        }
        val running = Pending(fingerprint, answer)
        answer.invokeOnCompletion { synchronized(this) { pending.remove(key, running) } }
        return running
    }

    private fun fromDisk(key: String, fingerprint: String): T? {
        val bytes = disk?.get(key) ?: return null
        val head = (fingerprint + "\n").toByteArray()
        if (bytes.size < head.size || !bytes.copyOf(head.size).contentEquals(head)) return null
        return runCatching { decode(bytes.copyOfRange(head.size, bytes.size)) }.getOrNull()
    }

    private fun evict(now: Long) {
        val oldest = now - policy.idleEvictAfter.toMillis()
        kept.values.removeIf { it.used < oldest }
        val over = kept.size - policy.maxEntries
        if (over > 0) kept.keys.take(over.toInt()).forEach(kept::remove)
    }

    companion object {
        /** A hash of [parts], null and empty told apart. */
        fun fingerprint(vararg parts: String?): String {
            val digest = MessageDigest.getInstance("SHA-256")
            parts.forEach { digest.update("${it?.length ?: -1}:${it.orEmpty()}".toByteArray()) }
            return HexFormat.of().formatHex(digest.digest())
        }
    }
}
