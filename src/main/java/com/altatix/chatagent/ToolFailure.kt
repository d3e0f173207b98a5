package com.altatix.chatagent

/** A tool refusing a call: [message] says why, [hint] what the model should do next. */
class ToolFailure(message: String?, val hint: String? = null) : RuntimeException(message)
