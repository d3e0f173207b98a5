// Stand-in for a local model server (Ollama, LM Studio, llama.cpp): an OpenAI-compatible HTTP server on
// 127.0.0.1 whose answers are computed from each request, never canned.
package com.altatix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.node.ObjectNode

/** The stand-in model server; [endpoint] is what the `local` provider points at. */
class ModelServer(port: Int = 0, private val models: List<String> = listOf("stand-in-small", "stand-in-large")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val threads: ExecutorService = Executors.newCachedThreadPool()
    private val json = JsonMapper.builder().build()

    val endpoint: String get() = "http://127.0.0.1:${server.address.port}/v1"

    fun start(): ModelServer {
        server.executor = threads
        server.createContext("/v1/models") { ex -> try { send(ex, 200, listing()) } finally { ex.close() } }
        server.createContext("/v1/chat/completions") { ex ->
            try {
                complete(ex)
            } catch (e: Exception) {
                send(ex, 500, json.createObjectNode().also { it.putObject("error").put("message", e.toString()) })
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
        threads.shutdownNow()
    }

    private fun listing() = json.createObjectNode().put("object", "list").also { root ->
        val data = root.putArray("data")
        models.forEach { data.addObject().put("id", it).put("object", "model").put("owned_by", "stand-in") }
    }

    private fun complete(ex: HttpExchange) {
        val request = json.readTree(ex.requestBody)
        val messages = request.path("messages").toList()
        // The tool calls here come from `call <tool> <json>` lines in the newest user message, not
        // from a model choosing them as a real server's model would.
        val calls = pendingCalls(request, messages)
        val text = if (calls.isEmpty()) answer(messages) else null
        val usage = json.createObjectNode()
            .put("prompt_tokens", messages.sumOf { content(it).length } / 4)
            .put("completion_tokens", (text ?: calls.joinToString { it.second.toString() }).length / 4)
        usage.put("total_tokens", usage.path("prompt_tokens").asInt() + usage.path("completion_tokens").asInt())
        // The requested model is echoed back without being checked against the listed models.
        // OpenAI's API answers an unknown model with an error.
        val model = request.path("model").asString("")
        val finish = if (calls.isEmpty()) "stop" else "tool_calls"
        if (!request.path("stream").asBoolean(false)) {
            val message = json.createObjectNode().put("role", "assistant")
            if (text != null) message.put("content", text) else toolCalls(message, calls, false)
            val root = json.createObjectNode().put("id", "stand-in").put("object", "chat.completion").put("model", model)
            root.putArray("choices").addObject().put("index", 0).put("finish_reason", finish).set("message", message)
            root.set("usage", usage)
            send(ex, 200, root)
            return
        }
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun chunk(delta: ObjectNode?, reason: String?, withUsage: Boolean = false) {
            val root = json.createObjectNode().put("id", "stand-in").put("object", "chat.completion.chunk").put("model", model)
            val choices = root.putArray("choices")
            if (delta != null) choices.addObject().put("index", 0).put("finish_reason", reason).set("delta", delta)
            if (withUsage) root.set("usage", usage)
            out.write("data: ${json.writeValueAsString(root)}\n\n".toByteArray())
            out.flush()
        }
        if (text != null) {
            Regex("""\S+\s*|\s+""").findAll(text).forEach { chunk(json.createObjectNode().put("content", it.value), null) }
        } else {
            chunk(toolCalls(json.createObjectNode(), calls, true), null)
        }
        chunk(json.createObjectNode(), finish)
        // This usage chunk, with empty choices, is sent on every streamed reply. OpenAI's API
        // sends it only when the request's stream_options sets include_usage.
        chunk(null, null, withUsage = true)
        out.write("data: [DONE]\n\n".toByteArray())
    }

    private fun toolCalls(message: ObjectNode, calls: List<Pair<String, JsonNode>>, indexed: Boolean): ObjectNode {
        val array = message.putArray("tool_calls")
        calls.forEachIndexed { i, (name, args) ->
            val call = array.addObject()
            if (indexed) call.put("index", i)
            call.put("id", "call_${i}_${name}").put("type", "function")
            call.putObject("function").put("name", name).put("arguments", json.writeValueAsString(args))
        }
        return message
    }

    /** The `call <tool> <json-object>` lines of the newest user message naming an offered tool with no result yet. */
    private fun pendingCalls(request: JsonNode, messages: List<JsonNode>): List<Pair<String, JsonNode>> {
        val offered = request.path("tools").map { it.path("function").path("name").asString("") }.toSet()
        val asked = messages.indexOfLast { it.path("role").asString("") == "user" }
        if (offered.isEmpty() || asked < 0) return emptyList()
        val since = messages.drop(asked + 1)
        val answered = since.filter { it.path("role").asString("") == "tool" }.map { it.path("tool_call_id").asString("") }.toSet()
        val done = since.flatMap { it.path("tool_calls").toList() }.filter { it.path("id").asString("") in answered }
            .map { it.path("function").path("name").asString("") to json.readTree(it.path("function").path("arguments").asString("{}")) }
        return content(messages[asked]).lines().mapNotNull { line ->
            val match = CALL.matchEntire(line.trim()) ?: return@mapNotNull null
            val args = runCatching { json.readTree(match.groupValues[2]) }.getOrNull()?.takeIf { it.isObject } ?: return@mapNotNull null
            (match.groupValues[1] to args).takeIf { it.first in offered && it !in done }
        }.distinct()
    }

    /** The text answer: a title, a summary, suggestions, or the question's first line and each tool result's. */
    private fun answer(messages: List<JsonNode>): String {
        val system = messages.filter { it.path("role").asString("") == "system" }.joinToString("\n") { content(it) }
        val asked = messages.indexOfLast { it.path("role").asString("") == "user" }
        val question = if (asked < 0) "" else content(messages[asked])
        val exchange = question.substringAfter("USER: ").substringBefore("\n\nASSISTANT:")
        return when {
            "TITLE: " in system -> "TITLE: ${words(exchange)}\n" + suggestions(question).joinToString("\n")
            system.startsWith("Title this conversation") -> words(exchange)
            system.startsWith("You suggest") -> suggestions(question).joinToString("\n")
            "NEW MESSAGES" in question -> question.substringAfter("NEW MESSAGES").lines().drop(1)
                .filter { it.startsWith("User") || it.startsWith("Assistant") }
                .joinToString("\n") { "- " + it.take(160) }
            else -> (listOf(question.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty().trim()) +
                messages.drop(asked + 1).filter { it.path("role").asString("") == "tool" }.map { firstLine(content(it)) })
                .joinToString("\n")
        }
    }

    /** A tool result's first line of data (after the loop's "[S1] Source: …" note and inside any fence), with its marker. */
    private fun firstLine(text: String): String {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("<untrusted") && !it.startsWith("</untrusted") }
        val marker = lines.firstOrNull()?.let { MARKER.find(it)?.value }
        val first = lines.dropWhile { marker != null && it.startsWith("$marker Source:") }.firstOrNull() ?: lines.firstOrNull().orEmpty()
        return if (marker == null || first.startsWith(marker)) first else "$marker $first"
    }

    private fun words(text: String) = text.trim().split(Regex("\\s+")).take(6).joinToString(" ")

    /** Four questions about the code-like words of the exchange. */
    private fun suggestions(text: String): List<String> {
        val names = Regex("""[A-Za-z_][\w.]*[\w]""").findAll(text).map { it.value }
            .filter { w -> w.any { it.isUpperCase() || it == '.' || it == '_' } && w != "USER" && w != "ASSISTANT" }.distinct().toList()
            .ifEmpty { Regex("""\w{5,}""").findAll(text).map { it.value }.distinct().toList() }
        if (names.isEmpty()) return listOf("NONE")
        val forms = listOf("Who calls %s?", "What happens when %s fails?", "Where does %s get its input?", "Walk through %s with an example")
        return forms.mapIndexed { i, form -> form.format(names[i % names.size]) }
    }

    private fun content(message: JsonNode): String {
        val c = message.path("content")
        return if (c.isArray) c.joinToString("\n") { it.path("text").asString("") } else c.asString("")
    }

    private fun send(ex: HttpExchange, status: Int, body: JsonNode) {
        val bytes = json.writeValueAsBytes(body)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        val CALL = Regex("""call\s+(\S+)\s+(\{.*})""")
        val MARKER = Regex("""^\[S\d+]""")
    }
}
