package com.altatix.cache

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.attribute.FileTime
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** The app's on-disk caches under [folder], one folder per space. */
class DiskCache(private val folder: Path) {

    /**
     * The space [name] at [version]: a space written at another version is emptied first, and
     * entries unused for longer than [policy] allows are dropped.
     */
    fun space(name: String, version: Int, policy: DiskPolicy): DiskSpace {
        val dir = folder.resolve(name)
        val stamp = dir.resolve("version")
        if (dir.exists() && (!stamp.exists() || stamp.readText() != version.toString())) {
            @OptIn(ExperimentalPathApi::class)
            dir.deleteRecursively()
        }
        Files.createDirectories(dir)
        stamp.writeText(version.toString())
        val oldest = System.currentTimeMillis() - policy.idleEvictAfter.toMillis()
        dir.listDirectoryEntries("*.bin")
            .filter { Files.getLastModifiedTime(it).toMillis() < oldest }
            .forEach(Files::deleteIfExists)
        return DiskSpace(name, dir)
    }
}

/** A folder of cached byte values by key; reading an entry marks it used. */
class DiskSpace(val name: String, private val dir: Path) {

    /** The bytes kept for [key], or null. */
    fun get(key: String): ByteArray? {
        val file = file(key)
        return try {
            Files.readAllBytes(file).also { Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis())) }
        } catch (_: IOException) {
            null
        }
    }

    /** Keeps [value] for [key], replacing what was kept. */
    fun put(key: String, value: ByteArray) {
        val tmp = Files.createTempFile(dir, "put", ".tmp")
        Files.write(tmp, value)
        Files.move(tmp, file(key), REPLACE_EXISTING, ATOMIC_MOVE)
    }

    /** Drops every entry. */
    fun clear() = dir.listDirectoryEntries("*.bin").forEach(Files::deleteIfExists)

    private fun file(key: String) = dir.resolve(KeptAnswers.fingerprint(key) + ".bin")
}
