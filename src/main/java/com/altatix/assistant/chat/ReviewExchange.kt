/*
 * Pairs one question with an answer that may be null.
 */
package com.altatix.assistant.chat

data class ReviewExchange(
    val question: String,
    val answer: String?,
)
