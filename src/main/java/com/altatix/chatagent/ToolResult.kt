package com.altatix.chatagent

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.WidgetResponse

/**
 * What an [AiTool] returns: the [text] the model reads, a short [summary] for the activity,
 * the code [locations] it showed, its card ([widget]) and the [next] step it suggests.
 */
data class ToolResult(
    val text: String,
    val summary: String? = null,
    val locations: List<CodeLocation> = emptyList(),
    val widget: WidgetResponse? = null,
    val next: String? = null,
)
