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
 * One open folder: its files and a plain code index of its Kotlin, Java, JavaScript/TypeScript and
 * Python files, built on first use and again when they change. [root] is null when no folder is open.
 *
 * Ids: a function is `path#Owner.name@line` (Owner: the enclosing type, else the file's name without
 * extension), a type `path#Name@line`; path is relative with '/', line the first line.
 */
class WorkspaceManager(val root: Path?) {
    @Volatile
    private var built: Built? = null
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
        val all = built().sources[path]?.raw ?: runCatching { textLines(String(file(path), Charsets.UTF_8)) }.getOrNull() ?: return null
        val from = maxOf(1, start)
        val to = minOf(end, all.size)
        return if (from > to) null else LineSpan(path, from, to, all.subList(from - 1, to).joinToString("\n"), Languages.of(path))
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

    /** Who calls the function [id]: the first 50 call sites and how many more there are. */
    fun references(id: String): References? {
        val b = built()
        if (id !in b.nodes) return null
        val sites = b.incoming[id].orEmpty().map { e ->
            val caller = b.nodes.getValue(e.from)
            ReferenceSite(caller.file, e.line, "${caller.owner}.${caller.label}", caller.id, b.sources.getValue(caller.file).raw[e.line - 1].trim())
        }
        return References(sites.take(50), maxOf(0, sites.size - 50))
    }

    /** The edges of function [id]: its callees when [outgoing], else its callers. */
    fun edges(id: String, outgoing: Boolean): List<FlowEdge> = (if (outgoing) built().outgoing[id] else built().incoming[id]).orEmpty()

    /** The parameters and blocks of function [id]. */
    suspend fun structure(id: String): Structure? {
        val b = built()
        val node = b.nodes[id] ?: return null
        return CodeIndexer.structure(b.sources.getValue(node.file), b.decls.getValue(id))
    }

    /** The indexed state; its snapshot hashes the indexed files' paths, times and sizes. */
    fun status(): WorkspaceStatus = built().let { WorkspaceStatus(root?.toString(), it.index.files.size, it.index.functions.size, it.snapshot.takeIf { root != null }) }

    /** [path] relative to the folder with '/', as the index names it. */
    internal fun relative(path: String) = path.replace('\\', '/').removePrefix("./").trimStart('/')

    private fun resolve(path: String): Path {
        val base = root?.toAbsolutePath()?.normalize() ?: throw WorkspaceException("No folder is open.")
        val p = base.resolve(relative(path)).normalize()
        if (!p.startsWith(base)) throw WorkspaceException("$path is outside the open folder.")
        if (!Files.isRegularFile(p)) throw WorkspaceException("$path is not a file of the open folder.")
        return p
    }

    private fun walk(): TreeResponse {
        val base = root?.toAbsolutePath()?.normalize()?.takeIf { Files.isDirectory(it) } ?: return TreeResponse(emptyList(), false)
        val files = mutableListOf<String>()
        var truncated = false
        Files.walkFileTree(base, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes) =
                if (dir != base && dir.fileName.toString() in SKIPPED) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                truncated = files.size >= MAX_FILES
                if (truncated) return FileVisitResult.TERMINATE
                if (attrs.isRegularFile) files += base.relativize(file).joinToString("/")
                return FileVisitResult.CONTINUE
            }

            override fun visitFileFailed(file: Path, exc: java.io.IOException) = FileVisitResult.CONTINUE
        })
        return TreeResponse(files.sorted(), truncated)
    }

    @Synchronized
    private fun built(): Built {
        val last = built
        if (last != null && System.currentTimeMillis() - checked < 2_000) return last
        val base = root?.toAbsolutePath()?.normalize()
        val files = walk().files.filter { Languages.of(it) in Languages.INDEXED }.mapNotNull { f ->
            val p = base!!.resolve(f)
            runCatching { Files.size(p).takeIf { it <= 1_000_000 }?.let { Triple(f, p, "$f:${Files.getLastModifiedTime(p).toMillis()}:$it") } }.getOrNull()
        }
        val stamp = files.joinToString("\n") { it.third }
        val snapshot = MessageDigest.getInstance("SHA-1").digest(stamp.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)
        checked = System.currentTimeMillis()
        if (last?.snapshot == snapshot) return last
        val sources = files.mapNotNull { (f, p) -> runCatching { Source(f, Languages.of(f)!!, textLines(String(Files.readAllBytes(p), Charsets.UTF_8))) }.getOrNull() }
        return CodeIndexer.build(sources, snapshot).also { built = it }
    }

    private companion object {
        val SKIPPED = setOf(".git", ".hg", ".svn", "node_modules", "build", "target", "dist", "out", ".gradle", ".idea", ".venv", "venv", "__pycache__", ".next")
        const val MAX_FILES = 5_000
    }
}
