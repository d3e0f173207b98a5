/*
 * Holds the result of one follow-up pass; both fields default to empty.
 */
package com.altatix.assistant.chat

data class AfterAnswer(
    val title: String? = null,
    val suggestions: List<String> = emptyList(),
)
