package com.altatix.codewriter

import com.altatix.client.response.EditResponse
import java.nio.file.Files
import java.nio.file.Path

/** Who made an edit. */
enum class Author { USER, ASSISTANT }

/** A refused edit: [message] says why, [hint] what to do instead. */
class CodeWriterException(override val message: String, val hint: String? = null) : Exception(message)

/**
 * Writes files of the open folder [root]: [replace] text in one, or [create] a new one. An edit's id names the
 * turn and the author that made it; its version counts the writes of that file made here.
 */
class CodeWriter(root: Path) {
    private val root = root.toAbsolutePath().normalize()
    private val versions = HashMap<String, Long>()
    private var count = 0L

    /** Replaces [old] by [new] in [file]: it must occur exactly once, unless [all]. */
    @Synchronized
    fun replace(file: String, old: String, new: String, all: Boolean, author: Author, turnId: String): EditResponse {
        val path = inside(file)
        if (!Files.isRegularFile(path)) throw CodeWriterException("There is no file $file in the folder.", "check the path with list_files, or use create_file for a new file.")
        if (old.isEmpty()) throw CodeWriterException("old_text is empty.", "copy the lines to replace from the file.")
        val before = Files.readString(path)
        val eol = if ("\r\n" in before) "\r\n" else "\n"
        val from = old.replace("\r\n", "\n").replace("\n", eol)
        val times = before.split(from).size - 1
        when {
            times == 0 -> throw CodeWriterException(
                "The text to replace was not found in $file.",
                "read the lines again and copy old_text exactly (spaces, tabs and blank lines included, without line numbers).",
            )
            times > 1 && !all -> throw CodeWriterException(
                "The text to replace occurs $times times in $file.",
                "include a few unchanged lines around it to make it unique, or set replace_all.",
            )
        }
        val to = new.replace("\r\n", "\n").replace("\n", eol)
        val after = if (all) before.replace(from, to) else before.replaceFirst(from, to)
        return write(path, file, before, after, author, turnId)
    }

    /** Creates [file] with [text]; it must not exist yet. */
    @Synchronized
    fun create(file: String, text: String, author: Author, turnId: String): EditResponse {
        val path = inside(file)
        if (Files.exists(path)) throw CodeWriterException("$file exists already.", "read it and change it with edit_file.")
        Files.createDirectories(path.parent)
        return write(path, file, null, text, author, turnId)
    }

    private fun inside(file: String): Path {
        val path = root.resolve(file).normalize()
        if (!path.startsWith(root) || path == root) {
            throw CodeWriterException("$file is outside the open folder.", "name a file inside the folder, as list_files shows it.")
        }
        return path
    }

    /** Saves [after] and says which lines changed: those between the unchanged first and last lines. */
    private fun write(path: Path, file: String, before: String?, after: String, author: Author, turnId: String): EditResponse {
        Files.writeString(path, after)
        val old = before?.lines().orEmpty()
        val new = after.lines()
        var same = 0
        while (same < old.size && same < new.size && old[same] == new[same]) same++
        var tail = 0
        while (tail < old.size - same && tail < new.size - same && old[old.size - 1 - tail] == new[new.size - 1 - tail]) tail++
        val name = root.relativize(path).toString().replace('\\', '/')
        val version = (versions[name] ?: 0L) + 1
        versions[name] = version
        return EditResponse(
            id = "$turnId/${author.name.lowercase()}/${++count}",
            file = name,
            created = before == null,
            startLine = same + 1,
            removed = old.subList(same, old.size - tail),
            inserted = new.subList(same, new.size - tail),
            version = version,
        )
    }
}
