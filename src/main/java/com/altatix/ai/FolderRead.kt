package com.altatix.ai

import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

/** One step a coding CLI took while reading the folder: kind "said", "list", "file", "search" or "shell". */
data class FolderRead(val kind: String, val text: String)

/** The folder a CLI provider reads directly while [block] runs, and where its reads are reported. */
internal class ReadingFolder(val folder: Path, val onRead: (FolderRead) -> Unit) :
    AbstractCoroutineContextElement(ReadingFolder) {
    companion object Key : CoroutineContext.Key<ReadingFolder>
}

/** Runs [block] with the CLI provider reading [folder] itself; each read it reports goes to [onRead]. */
suspend fun <T> readingFolder(folder: Path, onRead: (FolderRead) -> Unit, block: suspend () -> T): T =
    withContext(ReadingFolder(folder, onRead)) { block() }

/** Marks the model calls made inside a block as housekeeping (titles, follow-ups, summaries). */
internal class Housekeeping : AbstractCoroutineContextElement(Housekeeping) {
    companion object Key : CoroutineContext.Key<Housekeeping>
}

/** Runs [block] with its model calls recorded as housekeeping: agent "housekeeping", no round. */
suspend fun <T> asHousekeeping(block: suspend () -> T): T = withContext(Housekeeping()) { block() }
