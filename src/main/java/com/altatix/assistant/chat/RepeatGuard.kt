/*
 * Counts identical calls per signature for one guard instance: the third, fifth and eighth
 * identical calls get a reminder text, and the tenth sets exhausted, which then stays true.
 */
package com.altatix.assistant.chat

import com.altatix.chatagent.ToolSignature

class RepeatGuard {
    private val counts = HashMap<String, Int>()
    var exhausted = false
        private set

    /** Records one call and returns a reminder when the same call keeps repeating, or null. */
    fun record(name: String, arguments: String): String? {
        // merge starts a new signature at 1 or adds 1, so n is this call's count.
        val n = counts.merge(ToolSignature.of(name, arguments), 1, Int::plus) ?: 1
        if (n >= HARD_LIMIT) exhausted = true
        return if (n in REMIND_AT) {
            "you have called $name with the same arguments $n times in this answer. Do not call it " +
                "again unless something changed since the last result. Use the result you have, try " +
                "another approach, or tell the user what is blocking you."
        } else {
            null
        }
    }

    private companion object {
        val REMIND_AT = setOf(3, 5, 8)
        const val HARD_LIMIT = 10
    }
}
