package com.altatix.ai.agent

/** A tool's outcome as the loop sees it: the text for the model, a status and typed side outputs. */
data class ToolResult(
    val text: String,
    val status: ToolStatus,
    val outputs: List<ToolOutput> = emptyList(),
) {
    /** The short line the activity shows, when the tool gave one. */
    val summary: String? get() = outputs.firstOrNull { it.kind == "summary" }?.value as? String

    companion object {
        /** Not run: [text] says why and what to do instead. */
        fun refused(text: String) = ToolResult(text, ToolStatus.REFUSED)

        /** A success whose text for the model is its [summary]. */
        fun success(summary: String, outputs: List<ToolOutput> = emptyList()) =
            ToolResult(summary, ToolStatus.SUCCESS, outputs)
    }
}

/** One typed side output of a tool: "summary", "locations" or "card". */
data class ToolOutput(val kind: String, val value: Any?)

/** How a tool call ended. */
enum class ToolStatus { SUCCESS, REFUSED, FAILED }
