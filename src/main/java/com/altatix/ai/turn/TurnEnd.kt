package com.altatix.ai.turn

/** How a turn ended, and the answer's [text]. */
data class TurnEnd(val kind: Kind, val text: String) {
    enum class Kind {
        /** A final answer without tool calls. */
        ANSWERED,

        /** Written by the one composing call after the steps ran out. */
        COMPOSED,

        /** Cut off by the length limit; the text is partial. */
        TRUNCATED,

        /** The model gave no text. */
        EMPTY,

        /** The steps ran out and nothing was composed. */
        OUT_OF_STEPS,
    }
}
