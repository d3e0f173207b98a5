/*
 * Checks KeptAnswers, a cache of computed answers keyed by scope, slot and fingerprint. It has a
 * memory tier bounded by MemoryPolicy and an optional disk tier attached through keepOn.
 * Concurrent requests for one key share a single computation, a changed fingerprint triggers a new
 * computation, and a failure is not kept. The disk tier serves a fresh KeptAnswers instance until
 * the disk space's version number changes. computed counts how often a compute lambda actually
 * runs.
 */
package com.altatix.cache

import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class KeptAnswersTest {
    /**
     * JUnit builds a new test instance for each test, so this counter starts at 0 in every test.
     */
    private val computed = AtomicInteger()

    /**
     * The two lambdas turn a String answer into bytes and back, and the disk space is attached
     * only when one is given.
     */
    private fun kept(max: Long = 10, disk: DiskSpace? = null) =
        KeptAnswers<String>(CoroutineScope(SupervisorJob()), MemoryPolicy(max, Duration.ofHours(1)), { it.toByteArray() }, { String(it) })
            .also { k -> disk?.let(k::keepOn) }

    /**
     * The 50 ms delay keeps each computation running long enough for concurrent callers to
     * overlap; the answer "slot@fingerprint" shows which key was computed.
     */
    private suspend fun KeptAnswers<String>.ask(slot: String, fingerprint: String = "f") =
        get("scope", slot, fingerprint) { delay(50); computed.incrementAndGet(); "$slot@$fingerprint" }

    @Test
    fun `concurrent callers share one computation`() = runBlocking {
        val answers = kept()
        // Five overlapping asks for the same key all receive q@f while the compute lambda runs
        // once.
        assertEquals(List(5) { "q@f" }, List(5) { async { answers.ask("q") } }.awaitAll())
        assertEquals(1, computed.get())
    }

    @Test
    fun `a changed fingerprint or an evicted entry is computed again, a failure is not kept`() = runBlocking {
        // With room for two, the sequence below counts 1 (q@f), a hit, 2 (q@g), 3 (r), 4 (s), and
        // then 5, because r and s have pushed q@g out.
        val answers = kept(max = 2)
        assertEquals("q@f", answers.ask("q"))
        assertEquals("q@f", answers.ask("q"))
        assertEquals("q@g", answers.ask("q", "g"))
        assertEquals(2, computed.get())
        answers.ask("r")
        answers.ask("s")
        answers.ask("q", "g")
        assertEquals(5, computed.get())
        // error() throws IllegalStateException out of get, and nothing is stored, so asking for t
        // afterwards computes normally.
        assertThrows(IllegalStateException::class.java) { runBlocking { answers.get("scope", "t", "f") { error("down") } } }
        assertEquals("t@f", answers.ask("t"))
    }

    @OptIn(ExperimentalPathApi::class)
    @Test
    fun `the disk tier answers for a new cache until the version changes`() = runBlocking {
        val dir = Files.createTempDirectory("kept")
        try {
            val week = DiskPolicy(Duration.ofDays(7))
            // The first cache computes q@f (count 1) and writes it to version 1 of space "qs".
            kept(disk = DiskCache(dir).space("qs", 1, week)).ask("q")
            // A new cache has an empty memory tier but the same directory and version, so q@f
            // comes from disk and the count stays 1.
            val again = kept(disk = DiskCache(dir).space("qs", 1, week))
            assertEquals("q@f", again.ask("q"))
            assertEquals(1, computed.get())
            assertEquals("q@g", again.ask("q", "g"))
            // Version 2 does not see version 1's entries, so q@g is computed again: 2 (q@g above)
            // plus 1 gives 3.
            kept(disk = DiskCache(dir).space("qs", 2, week)).ask("q", "g")
            assertEquals(3, computed.get())
        } finally {
            // Runs even when an assertion fails, so the temporary directory is removed.
            dir.deleteRecursively()
        }
    }
}
