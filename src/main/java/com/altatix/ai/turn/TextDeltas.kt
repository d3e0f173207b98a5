package com.altatix.ai.turn

/** The sink of one round's streamed text: each [chunk] at its character [offset] in that round's text. */
fun interface TextDeltas {
    fun delta(offset: Int, chunk: String)
}
