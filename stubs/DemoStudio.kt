// Stands in for the app's demo studio (its browser, Run panel and Chrome recordings), a host that cannot run here:
// routes found by a few framework rules, runners from the folder's package.json scripts, demos and recordings kept
// in memory, scripts checked against its actions. The live members (look, capture, sign-in) keep DemoScripts' refusals.
package com.altatix.stubs

import com.altatix.assistant.tool.DemoScripts
import com.altatix.client.Json
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoWording
import com.altatix.client.response.DemoCandidate
import com.altatix.client.response.DemoCandidatesResponse
import com.altatix.client.response.DemoCheckpoint
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.DemoOrigin
import com.altatix.client.response.DemoRecordingResponse
import com.altatix.client.response.DemoRunner
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlin.io.path.readText

/** The demo studio over the folder [root], showing the app at [app] (null: none is open). */
class DemoStudio(private val root: Path, private val app: String? = null) : DemoScripts {
    private val jobs = ConcurrentHashMap<String, DemoJobResponse>()
    private val recordings = ConcurrentHashMap<String, DemoScript>()
    private val ids = AtomicInteger()

    /** The use cases last offered, with their note. */
    @Volatile var suggestions: Pair<List<Map<String, Any?>>, String?> = emptyList<Map<String, Any?>>() to null
        private set

    override fun wants(path: String): Boolean =
        "node_modules/" !in path && (path.endsWith("package.json") || path.substringAfterLast('.') in SOURCES)

    override fun candidates(files: List<Pair<String, String>>, truncated: Boolean): DemoCandidatesResponse {
        val next = files.any { (path, text) -> "next.config." in path || path.endsWith("package.json") && "\"next\"" in text }
        val found = files.flatMap { (path, text) -> routes(path, text, next) }.distinct()
        val origins = files.flatMap { (path, text) -> origins(path, text) }.distinctBy { it.url }
        return DemoCandidatesResponse(found.take(MAX), origins, files.size, truncated || found.size > MAX)
    }

    override fun actions(): Map<String, Map<String, String>> = ACTIONS

    override fun problems(script: DemoScript): List<String> = buildList {
        if (script.title.isBlank()) add("The demo has no title.")
        if (script.scenes.isEmpty()) add("The demo has no scenes.")
        script.start?.let { if (!it.startsWith("/")) add("start \"$it\" is not a path such as /orders.") }
        script.scenes.groupBy { it.id }.filterValues { it.size > 1 }.keys.forEach { add("Two scenes are called \"$it\".") }
        val steps = script.setup.map { "setup" to it } + script.scenes.flatMap { scene ->
            if (!scene.id.matches(SCENE_ID)) add("Scene id \"${scene.id}\" is not short lowercase (a-z, 0-9, -).")
            if (scene.caption.isBlank()) add("Scene \"${scene.id}\" has no caption.")
            if (scene.steps.isEmpty()) add("Scene \"${scene.id}\" has no steps.")
            scene.steps.map { "scene \"${scene.id}\"" to it }
        }
        val counts = mutableMapOf<String, Int>()
        for ((where, step) in steps) {
            val at = "In $where, step ${counts.merge(where, 1, Int::plus)} (${step.action})"
            val needs = NEEDS[step.action]
            val target = step.target
            when {
                needs == null -> add("$at: no such action; the actions are ${NEEDS.keys.joinToString()}.")
                needs == "t|v" -> if (target == null && step.value.isNullOrBlank()) add("$at needs a target or a value.")
                't' in needs && target == null -> add("$at needs a target.")
                'v' in needs && step.value.isNullOrBlank() -> add("$at needs a value.")
            }
            if (target != null && (target.by !in BY || target.name.isBlank() || target.by == "role" && target.role == null)) {
                add("$at: its target must be found by ${BY.joinToString("/")} with a name (and a role for by=role).")
            }
        }
    }

    override suspend fun runners(): List<DemoRunner> =
        Files.walk(root, 2).use { paths -> paths.filter { it.name == "package.json" && "node_modules" !in it.toString() }.toList() }
            .sorted()
            .flatMap { file ->
                val dir = root.relativize(file.parent).toString().ifEmpty { "." }
                scripts(file.readText()).filter { it.first.matches(RUNS) }.map { (name, command) ->
                    val port = port(command)?.first
                    DemoRunner(
                        name = if (dir == ".") name else "$dir $name",
                        command = "npm run $name",
                        folder = dir,
                        state = if (port != null && listening(port)) "running" else "stopped",
                        saved = false,
                        addresses = listOfNotNull(port?.let { "http://localhost:$it" }),
                    )
                }
            }

    override fun studioApp(): String? = app

    override suspend fun keepSuggestions(options: List<Map<String, Any?>>, note: String?) {
        suggestions = options to note
    }

    override fun folder(): String = root.toString()

    override suspend fun record(script: DemoScript): String = keep(DemoJobResponse("d${ids.incrementAndGet()}", script.title, script))

    /** The Chrome recorder handing over a recorded flow; answers its id. */
    fun recorded(script: DemoScript): String = "r${ids.incrementAndGet()}".also { recordings[it] = script }

    override suspend fun fromRecording(id: String): DemoJobResponse {
        val script = recordings[id] ?: throw IllegalArgumentException("There is no recording $id.")
        val checkpoints = script.scenes.map { DemoCheckpoint(it.id) }
        val job = DemoJobResponse("d${ids.incrementAndGet()}", script.title, script, DemoRecordingResponse(script.origin, checkpoints))
        return jobs.getValue(keep(job))
    }

    override suspend fun demo(id: String): DemoJobResponse = jobs[id] ?: throw NoSuchElementException("There is no demo $id.")

    override suspend fun reword(id: String, wording: DemoWording): DemoJobResponse {
        val job = demo(id)
        val script = job.script ?: throw IllegalStateException("Demo $id kept no scenes.")
        val words = wording.scenes.associateBy { it.id }
        (words.keys - script.scenes.map { it.id }.toSet()).firstOrNull()?.let { throw IllegalArgumentException("Demo $id has no scene \"$it\".") }
        val scenes = script.scenes.map { s ->
            words[s.id]?.let { w -> s.copy(title = w.title ?: s.title, caption = w.caption ?: s.caption) } ?: s
        }
        val title = wording.title ?: script.title
        return jobs.getValue(keep(job.copy(title = title, script = script.copy(title = title, summary = wording.summary ?: script.summary, scenes = scenes))))
    }

    private fun keep(job: DemoJobResponse): String = job.id.also { jobs[it] = job }

    private fun routes(path: String, text: String, next: Boolean): List<DemoCandidate> {
        val ext = path.substringAfterLast('.')
        val page = if (next && ext in JS) NEXT_PAGE.find(path) ?: NEXT_APP.find(path) else null
        if (page != null) {
            val route = "/" + page.groupValues[1].replace(GROUP, "").removeSuffix("index").removeSuffix("/").removePrefix("/")
            if (page.groupValues[1].substringAfterLast('/').startsWith("_")) return emptyList()
            val api = route.startsWith("/api")
            return listOf(DemoCandidate(if (api) "terminal" else "web", null, route, "Next.js", path, 1))
        }
        val rules = RULES.filter { ext in it.exts && (it.needs == null || it.needs in text) }
        return text.lines().flatMapIndexed { index, line ->
            rules.flatMap { rule ->
                rule.regex.findAll(line).map { m ->
                    val method = rule.method?.let { m.groups[it]?.value?.uppercase() } ?: rule.fixed
                    DemoCandidate(rule.surface, method, m.groupValues[rule.path], rule.framework, path, index + 1)
                }.toList()
            }
        }
    }

    private fun origins(path: String, text: String): List<DemoOrigin> {
        val lines = text.lines()
        fun at(needle: String) = lines.indexOfFirst { needle in it } + 1
        if (path.endsWith("package.json")) {
            return scripts(text).filter { it.first.matches(RUNS) }.mapNotNull { (name, command) ->
                port(command)?.let { (port, why) -> DemoOrigin("http://localhost:$port", "the $name script: $why", path, at("\"$name\"")) }
            }
        }
        val (rule, why) = if ("vite.config." in path) VITE to "vite's server port" else LISTENS to "a server listens on it"
        return lines.flatMapIndexed { index, line ->
            rule.findAll(line).map { DemoOrigin("http://localhost:${it.groupValues[1]}", why, path, index + 1) }.toList()
        }
    }

    private fun scripts(text: String): List<Pair<String, String>> =
        runCatching { Json.mapper.readTree(text)["scripts"]?.properties()?.map { it.key to it.value.asString() } }.getOrNull().orEmpty()

    private fun port(command: String): Pair<Int, String>? =
        PORT.find(command)?.let { it.groupValues[1].toInt() to "its port" }
            ?: DEFAULTS.entries.firstOrNull { it.key in command }?.let { it.value to "${it.key}'s default port" }

    private fun listening(port: Int): Boolean =
        runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) } }.isSuccess

    private class Rule(
        val surface: String,
        val framework: String,
        val exts: Set<String>,
        val regex: Regex,
        val needs: String? = null,
        val path: Int = 1,
        val method: Int? = null,
        val fixed: String? = null,
    )

    private companion object {
        const val MAX = 300
        val JS = setOf("js", "jsx", "ts", "tsx", "mjs")
        val SOURCES = JS + setOf("vue", "java", "kt", "py", "dart")
        val HTTP = "(get|post|put|patch|delete)"
        val RULES = listOf(
            Rule("web", "React Router", JS, Regex("""<Route\b[^>]*\bpath=\{?["'`]([^"'`]+)"""), needs = "react-router"),
            Rule("web", "React Router", JS, Regex("""\bpath:\s*["'`]([^"'`]+)"""), needs = "createBrowserRouter"),
            Rule("web", "Vue Router", JS + "vue", Regex("""\bpath:\s*["'`]([^"'`]+)"""), needs = "vue-router"),
            Rule("terminal", "Express", JS, Regex("""\b(?:app|router|server)\.$HTTP\(\s*["'`](/[^"'`]*)"""), path = 2, method = 1),
            Rule("terminal", "Spring", setOf("java", "kt"), Regex("""@(Get|Post|Put|Patch|Delete)Mapping\(\s*(?:value\s*=\s*|path\s*=\s*)?"([^"]*)""""), path = 2, method = 1),
            Rule("terminal", "Spring", setOf("java", "kt"), Regex("""@RequestMapping\(\s*(?:value\s*=\s*|path\s*=\s*)?"([^"]*)".*RequestMethod\.(\w+)"""), method = 2),
            Rule("terminal", "Flask", setOf("py"), Regex("""@\w+\.route\(\s*["']([^"']+)["'](?:.*methods=\[\s*["'](\w+))?"""), method = 2, fixed = "GET"),
            Rule("terminal", "FastAPI", setOf("py"), Regex("""@\w+\.$HTTP\(\s*["']([^"']+)"""), path = 2, method = 1),
            Rule("terminal", "Ktor", setOf("kt"), Regex("""^\s*$HTTP\(\s*"(/[^"]*)"\s*\)\s*\{"""), path = 2, method = 1),
            Rule("mobile", "React Navigation", JS, Regex("""<\w+\.Screen\b[^>]*\bname=["']([^"']+)""")),
            Rule("mobile", "Flutter", setOf("dart"), Regex("""GoRoute\(\s*path:\s*["']([^"']+)""")),
            Rule("mobile", "Flutter", setOf("dart"), Regex("""["'](/[\w/-]*)["']\s*:\s*\(""")),
        )
        val NEXT_PAGE = Regex("""(?:^|/)pages/(.+)\.(?:jsx?|tsx?|mjs)$""")
        val NEXT_APP = Regex("""(?:^|/)app/((?:.+/)?)page\.(?:jsx?|tsx?|mjs)$""")
        val GROUP = Regex("""\([^/)]*\)/?""")
        val RUNS = Regex("""(?i).*(dev|start|serve|preview).*""")
        val PORT = Regex("""(?:--port[= ]|-p |PORT=)(\d{2,5})""")
        val DEFAULTS = linkedMapOf("vite" to 5173, "next" to 3000, "react-scripts" to 3000, "vue-cli-service" to 8080, "ng serve" to 4200)
        val LISTENS = Regex("""(?:\.listen\(\s*|PORT\s*\|\|\s*)(\d{2,5})""")
        val VITE = Regex("""\bport:\s*(\d{2,5})""")
        val SCENE_ID = Regex("[a-z0-9-]+")
        val BY = setOf("role", "label", "text", "placeholder", "title")
        val NEEDS = mapOf(
            "goto" to "v", "click" to "t", "fill" to "tv", "select" to "tv", "check" to "t", "hover" to "t",
            "press" to "v", "wait" to "t|v", "run" to "v", "expect" to "v",
        )
        val ACTIONS = mapOf(
            "web" to mapOf(
                "goto" to "value: the path to open", "click" to "target", "fill" to "target: the field; value: the text typed",
                "select" to "target: the list; value: the option", "check" to "target: the box", "hover" to "target",
                "press" to "value: a key such as Enter", "wait" to "target that shows up, or value: text that appears",
            ),
            "terminal" to mapOf("run" to "value: the command", "expect" to "value: text the output shows"),
        )
    }
}
