package com.altatix.ai.session

/** One event as it streams from a coding CLI: a sentence it "said", or the start of a "tool" call. */
data class SessionStep(val kind: String, val text: String, val id: String? = null, val tool: String? = null)
