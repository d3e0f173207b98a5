package com.altatix.workspace

import com.altatix.client.response.FlowNode
import com.altatix.client.response.TreeResponse
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One open folder: its files and a plain code index of the source files it holds
 * (Kotlin, Java, JavaScript/TypeScript, Python), built on first use and again when the files change.
 * [root] is null when no folder is open.
 *
 * Ids: a function is `path#Owner.name@line` (Owner is the enclosing type, else the file's name
 * without extension), a type is `path#Name@line`; path is relative with '/', line is its first line.
 */
class WorkspaceManager(val root: Path?) {
    @Volatile
    private var built: Built? = null

    @Volatile
    private var checked = 0L

    /** The code index; built on first use. */
    val index: CodeIndex get() = built().index

    /** The folder's files, relative with '/', skipping VCS and build folders; cut past a bound. */
    suspend fun tree(): TreeResponse = withContext(Dispatchers.IO) { walk() }

    /** The bytes of [path]; throws [WorkspaceException] for a path outside the folder or missing. */
    suspend fun file(path: String): ByteArray = withContext(Dispatchers.IO) { Files.readAllBytes(resolve(path)) }

    /** Lines [start]..[end] of [file] (clamped to the file), or null when it cannot be read. */
    suspend fun lines(file: String, start: Int, end: Int): LineSpan? {
        val path = relative(file)
        val all = try {
            built().sources[path]?.raw ?: textLines(String(file(path), Charsets.UTF_8))
        } catch (e: WorkspaceException) {
            return null
        }
        val from = maxOf(1, start)
        val to = minOf(end, all.size)
        if (from > to) return null
        return LineSpan(path, from, to, all.subList(from - 1, to).joinToString("\n"), Languages.of(path))
    }

    /** Whether [path] is a source file of the index. */
    fun isIndexed(path: String): Boolean = relative(path) in built().sources

    /** The function with this id. */
    fun node(id: String): FlowNode? = built().nodes[id]

    /** The type with this id, with its members. */
    fun classInfo(symbolId: String): ClassInfo? {
        val b = built()
        val type = b.types[symbolId] ?: return null
        return ClassInfo(type, CodeIndexer.members(b.sources.getValue(type.file), b.decls.getValue(type.id), b.index.functions, b.decls))
    }

    /** Who calls the function [id]: the first [MAX_SITES] call sites and how many more there are. */
    fun references(id: String): References? {
        val b = built()
        if (id !in b.nodes) return null
        val sites = b.incoming[id].orEmpty().mapNotNull { e ->
            val caller = b.nodes[e.from] ?: return@mapNotNull null
            ReferenceSite(caller.file, e.line, "${caller.owner}.${caller.label}", caller.id, b.sources[caller.file]?.raw?.get(e.line - 1)?.trim().orEmpty())
        }
        return References(sites.take(MAX_SITES), maxOf(0, sites.size - MAX_SITES))
    }

    /** The edges of function [id]: its callees when [outgoing], else its callers. */
    fun edges(id: String, outgoing: Boolean): List<FlowEdge> =
        (if (outgoing) built().outgoing[id] else built().incoming[id]).orEmpty()

    /** The parameters and blocks of function [id]. */
    suspend fun structure(id: String): Structure? {
        val b = built()
        val node = b.nodes[id] ?: return null
        return CodeIndexer.structure(b.sources.getValue(node.file), b.decls.getValue(id))
    }

    /** The indexed state. */
    fun status(): WorkspaceStatus {
        val b = built()
        return WorkspaceStatus(root?.toString(), b.index.files.size, b.index.functions.size, b.snapshot.takeIf { root != null })
    }

    /** The path relative to the folder with '/', as the index names it. */
    internal fun relative(path: String) = path.replace('\\', '/').removePrefix("./").trimStart('/')

    private fun resolve(path: String): Path {
        val folder = root ?: throw WorkspaceException("No folder is open.")
        val base = folder.toAbsolutePath().normalize()
        val p = base.resolve(relative(path)).normalize()
        if (!p.startsWith(base) || p == base) throw WorkspaceException("$path is outside the open folder.")
        if (!Files.isRegularFile(p)) throw WorkspaceException("$path is not a file of the open folder.")
        return p
    }

    private fun walk(): TreeResponse {
        val folder = root?.toAbsolutePath()?.normalize() ?: return TreeResponse(emptyList(), false)
        val files = mutableListOf<String>()
        var truncated = false
        if (Files.isDirectory(folder)) Files.walkFileTree(folder, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                if (dir != folder && dir.fileName.toString() in SKIPPED) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (!attrs.isRegularFile) return FileVisitResult.CONTINUE
                if (files.size >= MAX_FILES) {
                    truncated = true
                    return FileVisitResult.TERMINATE
                }
                files += folder.relativize(file).joinToString("/")
                return FileVisitResult.CONTINUE
            }

            override fun visitFileFailed(file: Path, exc: java.io.IOException) = FileVisitResult.CONTINUE
        })
        return TreeResponse(files.sorted(), truncated)
    }

    /** The source files of the tree with their modification times and sizes. */
    private fun sources(): List<Triple<String, Path, String>> {
        val folder = root?.toAbsolutePath()?.normalize() ?: return emptyList()
        return walk().files.filter { Languages.of(it) in Languages.INDEXED }.mapNotNull { f ->
            val p = folder.resolve(f)
            val size = runCatching { Files.size(p) }.getOrNull()?.takeIf { it <= MAX_BYTES } ?: return@mapNotNull null
            Triple(f, p, "$f:${Files.getLastModifiedTime(p).toMillis()}:$size")
        }
    }

    @Synchronized
    private fun built(): Built {
        val now = System.currentTimeMillis()
        val last = built
        if (last != null && now - checked < FRESH_MILLIS) return last
        val files = sources()
        val digest = MessageDigest.getInstance("SHA-1").digest(files.joinToString("\n") { it.third }.toByteArray())
        val snapshot = digest.joinToString("") { "%02x".format(it) }.take(16)
        checked = now
        if (last != null && last.snapshot == snapshot) return last
        val parsed = files.mapNotNull { (f, p, _) ->
            runCatching { Source(f, Languages.of(f)!!, textLines(String(Files.readAllBytes(p), Charsets.UTF_8))) }.getOrNull()
        }
        return CodeIndexer.build(parsed, snapshot).also { built = it }
    }

    private companion object {
        val SKIPPED = setOf(
            ".git", ".hg", ".svn", "node_modules", "build", "target", "dist", "out", ".gradle", ".idea",
            ".venv", "venv", "__pycache__", ".next", ".cache", "coverage", ".pytest_cache", ".mypy_cache",
        )
        const val MAX_FILES = 5_000
        const val MAX_BYTES = 1_000_000L
        const val MAX_SITES = 50
        const val FRESH_MILLIS = 2_000L
    }
}
