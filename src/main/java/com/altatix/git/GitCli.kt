package com.altatix.git

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.nio.file.Path

/** The head that stands for the files on disk. */
const val WORKTREE = "WORKTREE"

/**
 * [GitReads] with the git program, run in the open folder ([root], null when none is open).
 * The suggested range is the uncommitted changes against HEAD when there are some, else the
 * last commit against its parent.
 */
class GitCli(private val root: () -> Path?) : GitReads {
    override suspend fun info(): GitInfo = withContext(Dispatchers.IO) {
        val dir = root() ?: return@withContext GitInfo(false)
        if (git(dir, "rev-parse", "--is-inside-work-tree")?.trim() != "true") return@withContext GitInfo(false)
        val head = git(dir, "rev-parse", "--verify", "-q", "HEAD")?.trim()
            ?: return@withContext GitInfo(true)
        val dirty = git(dir, "status", "--porcelain", "--", ".").orEmpty().isNotBlank()
        if (dirty) return@withContext GitInfo(true, head, WORKTREE)
        val parent = git(dir, "rev-parse", "--verify", "-q", "HEAD^")?.trim()
        if (parent == null) GitInfo(true) else GitInfo(true, parent, head)
    }
}

/** Runs git in [dir] without taking its locks; its output, or null when it fails. Blocking. */
internal fun git(dir: Path, vararg args: String): String? {
    val process = try {
        ProcessBuilder(listOf("git", "-c", "core.quotepath=off") + args)
            .directory(dir.toFile())
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .also { it.environment()["GIT_OPTIONAL_LOCKS"] = "0" }
            .start()
    } catch (_: IOException) {
        return null
    }
    process.outputStream.close()
    val out = process.inputStream.readBytes().toString(Charsets.UTF_8)
    return out.takeIf { process.waitFor() == 0 }
}
