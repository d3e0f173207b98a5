/*
 * Prompt text plus the code locations it shows, none by default.
 */
package com.altatix.assistant.chat.context

import com.altatix.client.response.CodeLocation

class ContextSection(
    val text: String,
    val seen: List<CodeLocation> = emptyList(),
)
