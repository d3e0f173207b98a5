/*
 * Exposes signing the studio's browser in to an app as an agent tool. The optional origin is
 * resolved through DemoScripts, the sign-in itself is left to DemoScripts.signIn, and its response
 * is turned into a ToolResult whose text ends with the page description. Errors become
 * ToolFailure, while cancellation passes through. A response that is not signed in still returns
 * normally, with a next step telling the agent to stop.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.util.concurrent.CancellationException
import tools.jackson.databind.JsonNode

/**
 * Gets the studio's browser signed in to an app: with the app's bot account, or by waiting
 * while the user signs in on the right themselves.
 */
class DemoSignInTool(private val demos: DemoScripts) : AiTool {

    override val name = "demo_sign_in"

    override val description = "Sign the studio's browser in to the app at `origin` when its page asks for a password: with the app's bot account if the user gave it one, else by waiting (up to five minutes) while the user signs in on the right themselves. It is kept for next time. Never sign up or make an account."

    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("origin", "Leave out: the app the studio shows.")
        .build()

    /**
     * 300_000 ms is five minutes, the same wait the description promises for a manual sign-in.
     */
    override val timeoutMillis: Long = 300_000

    override val title = "Waiting for you to sign in on the right"

    override val isSource = false

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val origin = demos.appFor(string(args, "origin"))
        val response = try {
            demos.signIn(origin)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            throw ToolFailure(cause.message ?: "Signing in did not work.")
        }
        // With no look, the page text is empty and the result text just ends in a newline.
        val page = response.look?.let(DemoPage::describe).orEmpty()
        return if (response.state == "signed-in") {
            // Any how other than "already" or "bot", null included, is reported as the user having
            // signed in.
            val signedInAs = when (response.how) {
                "already" -> "it already was"
                "bot" -> "by the bot account ${response.email}"
                else -> "by the user"
            }
            ToolResult("Signed in ($signedInAs).\n$page", "signed in")
        } else {
            ToolResult(
                text = "Not signed in: ${response.problem}\n$page",
                summary = "not signed in",
                next = "tell the user in one line that the demo waits for a sign-in on the right, and stop.",
            )
        }
    }
}
