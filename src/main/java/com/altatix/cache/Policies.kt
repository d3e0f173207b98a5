package com.altatix.cache

import java.time.Duration

/** At most [maxEntries] answers in memory, each dropped after [idleEvictAfter] unused. */
data class MemoryPolicy(val maxEntries: Long, val idleEvictAfter: Duration)

/** A disk entry is dropped after [idleEvictAfter] unused. */
data class DiskPolicy(val idleEvictAfter: Duration)
