package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import tools.jackson.databind.JsonNode

/** The argument [name] as text; null when absent or JSON null. */
fun string(args: JsonNode, name: String): String? {
    val value = args.get(name) ?: return null
    return when {
        value.isNull || value.isMissingNode -> null
        value.isValueNode -> value.asString()
        else -> value.toString()
    }
}

/** The argument [name] as a whole number; null when absent or not one. */
fun int(args: JsonNode, name: String): Int? {
    val value = args.get(name) ?: return null
    return when {
        value.isNumber -> value.asInt()
        value.isString -> value.stringValue().trim().toIntOrNull()
        else -> null
    }
}

/** A citable read; every tool that is not an [AiTool] is one. */
val AgentTool.isSource: Boolean get() = (this as? AiTool)?.isSource ?: true

/** It changes files. */
val AgentTool.writes: Boolean get() = (this as? AiTool)?.writes ?: false

/** Its label in an agent's tool list. */
val AgentTool.kind: String get() = (this as? AiTool)?.kind ?: "read"

/** It may run at the same time as the step's other calls: a read that writes nothing. */
val AgentTool.together: Boolean get() = isSource && !writes
