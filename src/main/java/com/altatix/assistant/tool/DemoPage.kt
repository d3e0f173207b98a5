package com.altatix.assistant.tool

import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import com.altatix.client.response.DemoLookResponse
import com.altatix.client.response.DemoSceneFailure

/**
 * What the model reads after looking at a page, or after a step fails to find what it meant.
 */
object DemoPage {

    /** Everything a look shows: the page, what it needs, and what failed. */
    fun describe(page: DemoLookResponse): String = buildString {
        // A blank tree means the page still rendered nothing after the wait, so the model is told
        // that instead of getting an empty tree.
        if (page.tree.isBlank()) {
            append(
                "The page \"${page.title}\" at ${page.route} (${page.url}) still shows nothing " +
                    "after waiting for it.",
            ).append('\n')
        } else {
            append("The page \"${page.title}\" at ${page.route} (${page.url}). Its accessibility tree:")
                .append('\n')
            append(page.tree).append('\n')
        }
        if (page.cut) {
            append("(The tree was cut: the page has more below.)").append('\n')
        }
        if (page.signIn) {
            append("This page asks for a password: call demo_sign_in.").append('\n')
        }
        if (page.failed.isEmpty()) {
            append(
                "Every request the page made was answered: what it needs is running.",
            ).append('\n')
        } else {
            // Only the first eight failed requests are listed; the rest are left out of the text.
            append(
                "Requests the page made that failed (what it needs may not be running): " +
                    page.failed.take(8).joinToString("; "),
            ).append('\n')
        }
    }

    /** A stop: the step that failed, the names nearest to what it looked for, and what the page shows now. */
    fun stopped(failure: DemoSceneFailure, steps: List<DemoStep>): String = buildString {
        // failure.step is zero-based and may fall outside steps; then the step line carries no
        // action or target.
        val step = steps.getOrNull(failure.step)
        val what = step?.let { s ->
            val target = s.target?.let { " ${it.by} \"${it.name}\"" }.orEmpty()
            " (${s.action}$target)"
        }.orEmpty()
        append("Step ${failure.step + 1}$what stopped: ${failure.problem}").append('\n')
        if (failure.nearest.isNotEmpty()) {
            append("Nearest names on the page: ${failure.nearest.joinToString(", ")}.").append('\n')
        }
        // The current page follows only when the failure carries a look.
        failure.look?.let { append(describe(it)) }
    }
}
