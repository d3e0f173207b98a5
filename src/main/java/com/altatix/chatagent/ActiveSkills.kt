package com.altatix.chatagent

import java.util.concurrent.ConcurrentHashMap

/** The skills loaded in one turn, from [starting], bounded by [all]. */
class ActiveSkills(starting: Set<String>, all: Set<String>) {
    private val active: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { addAll(starting intersect all) }

    fun snapshot(): Set<String> = active.toSet()
}

/** The tools discovery found in one turn. */
class ActiveTools(names: Set<String>) {
    private val found: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { addAll(names) }

    fun snapshot(): Set<String> = found.toSet()
}
