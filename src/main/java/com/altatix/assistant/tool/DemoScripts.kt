/*
 * Declares the demo operations that the demo tools call on a backend. Five members have no body
 * and must always be implemented: wants, problems, actions, candidates and record. Every other
 * member has a default that returns an empty list or null, does nothing, or throws
 * UnsupportedOperationException. An implementation therefore overrides only the operations it
 * supports, and a tool that calls an unsupported one receives the exception's message.
 */
package com.altatix.assistant.tool

import com.altatix.client.request.DemoCaptureRequest
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoWording
import com.altatix.client.response.ChromeFlowResponse
import com.altatix.client.response.DemoCandidatesResponse
import com.altatix.client.response.DemoCaptureResponse
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.DemoLookResponse
import com.altatix.client.response.DemoRunner
import com.altatix.client.response.DemoSignInResponse

// The demo calls the demo tools make. Defaults refuse or return nothing where demos are not supported.
interface DemoScripts {
    fun wants(path: String): Boolean

    fun problems(script: DemoScript): List<String>

    fun actions(): Map<String, Map<String, String>>

    /**
     * An empty list by default, so no runners are offered.
     */
    suspend fun runners(): List<DemoRunner> = emptyList()

    fun studioApp(): String? = null

    fun candidates(files: List<Pair<String, String>>, truncated: Boolean): DemoCandidatesResponse

    suspend fun keepSuggestions(options: List<Map<String, Any?>>, note: String?) {}

    fun folder(): String? = null

    suspend fun record(script: DemoScript): String?

    suspend fun fromRecording(id: String): DemoJobResponse =
        throw UnsupportedOperationException("Recordings cannot be made into demos here.")

    /**
     * Without steps, the default is an empty list.
     */
    suspend fun look(
        origin: String,
        path: String?,
        steps: List<DemoStep> = emptyList(),
    ): DemoLookResponse = throw UnsupportedOperationException("Demos cannot be captured here.")

    // Reads a demo the user already has.
    suspend fun demo(id: String): DemoJobResponse =
        throw UnsupportedOperationException("Demos cannot be read here.")

    /**
     * Throws the same message as look and capture, because all three refuse capturing.
     */
    suspend fun signIn(origin: String): DemoSignInResponse =
        throw UnsupportedOperationException("Demos cannot be captured here.")

    suspend fun reword(id: String, wording: DemoWording): DemoJobResponse =
        throw UnsupportedOperationException("Demos cannot be reworded here.")

    /**
     * Returns null instead of throwing, so callers must handle an absent recording.
     */
    suspend fun chromeRecording(id: String?): ChromeFlowResponse? = null

    suspend fun capture(request: DemoCaptureRequest): DemoCaptureResponse =
        throw UnsupportedOperationException("Demos cannot be captured here.")
}
