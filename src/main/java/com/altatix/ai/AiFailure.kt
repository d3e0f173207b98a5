package com.altatix.ai

/** A failure the user reads: a stable [code] ("AI_…") and a [message] in plain words. */
class AiFailure(val code: String, override val message: String) : RuntimeException(message)
