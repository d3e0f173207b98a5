package com.altatix.assistant.tool

import com.altatix.chatagent.ToolFailure

/**
 * Which app a demo should use: the one the studio shows when none is asked for, else the one asked for,
 * which must match the shown one (trailing slashes aside) when the studio shows one.
 */
internal fun DemoScripts.appFor(asked: String?): String {
    val shown = studioApp()
    if (asked == null) {
        return shown
            ?: throw ToolFailure(
                "No app is open in the studio.",
                "give the app's local address as origin.",
            )
    }
    if (shown != null && asked.trimEnd('/') != shown.trimEnd('/')) {
        throw ToolFailure(
            "The studio shows the app at $shown, not $asked.",
            "leave origin out to use the app the studio shows; give another only when the user asked for that app.",
        )
    }
    return asked
}
