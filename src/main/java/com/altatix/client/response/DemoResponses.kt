package com.altatix.client.response

import com.altatix.client.request.DemoScript

/** What the studio's browser sees on a page: its accessibility [tree] (cut when long). */
data class DemoLookResponse(
    val title: String,
    val route: String,
    val url: String,
    val tree: String,
    val cut: Boolean = false,
    val signIn: Boolean = false,
    val failed: List<String> = emptyList(),
)

/** Where a demo stopped: step [step] (0-based) of [scene], the [nearest] elements, and the page. */
data class DemoSceneFailure(
    val scene: String,
    val step: Int,
    val problem: String,
    val nearest: List<String> = emptyList(),
    val look: DemoLookResponse? = null,
)

/** A recorded demo, or where it stopped; [skipped] scenes were left out. */
data class DemoCaptureResponse(
    val job: DemoJobResponse,
    val failure: DemoSceneFailure? = null,
    val skipped: List<String> = emptyList(),
)

/** A demo the studio keeps: its script and recording. */
data class DemoJobResponse(
    val id: String,
    val title: String,
    val script: DemoScript? = null,
    val recording: DemoRecordingResponse? = null,
)

/** A recording of a demo, made at [origin], with its [checkpoints]. */
data class DemoRecordingResponse(val origin: String? = null, val checkpoints: List<DemoCheckpoint> = emptyList())

/** A point of a recording the demo can return to. */
data class DemoCheckpoint(val id: String)

/** The result of signing in to the app: [state] "signed-in" or not, [how] and the [email] used. */
data class DemoSignInResponse(
    val state: String,
    val how: String? = null,
    val email: String? = null,
    val problem: String? = null,
    val look: DemoLookResponse? = null,
)

/** A command that runs the app ([name] from package.json), its [state] and the [addresses] it serves. */
data class DemoRunner(
    val name: String,
    val command: String,
    val folder: String,
    val state: String,
    val saved: Boolean,
    val addresses: List<String> = emptyList(),
)

/** The routes and screens a demo could show, and where the app is served ([origins]). */
data class DemoCandidatesResponse(
    val candidates: List<DemoCandidate>,
    val origins: List<DemoOrigin>,
    val scannedFiles: Int,
    val truncated: Boolean,
)

/** A route or screen ([surface] "web", "terminal" or "mobile") declared at [file]:[line]. */
data class DemoCandidate(
    val surface: String,
    val method: String?,
    val path: String,
    val framework: String,
    val file: String,
    val line: Int,
)

/** An address the app may be served at, and [why] it is thought so. */
data class DemoOrigin(val url: String, val why: String, val file: String, val line: Int)

/** A Chrome recording read as a demo [script]; [steps] is how many steps it had. */
data class ChromeFlowResponse(
    val id: String,
    val title: String,
    val origin: String,
    val steps: Int,
    val notes: List<String>,
    val problems: List<String>,
    val script: DemoScript,
)
