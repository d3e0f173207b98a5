package com.altatix.chatagent

import com.altatix.client.Json

/** A key for "the same call": the name and the arguments as compact JSON, whatever their spacing. */
object ToolSignature {
    fun of(name: String, arguments: String): String {
        val compact = runCatching { Json.mapper.writeValueAsString(Json.mapper.readTree(arguments)) }
            .getOrDefault(arguments.trim())
        return "$name $compact"
    }
}
