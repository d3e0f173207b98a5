package com.altatix.assistant.chat

/**
 * Why a turn ended. [NORMAL] means it finished as usual. The others mean it was stopped, or the model stopped it,
 * early.
 */
object Disposition {
    /**
     * Plain string constants, not an enum, so they are compared by value.
     */
    const val NORMAL = "normal"
    const val TRUNCATED = "truncated"
    const val EMPTY = "empty"
    const val STOPPED = "stopped"
    const val ERROR = "error"
}
