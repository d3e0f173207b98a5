/*
 * Gives the model a JSON schema for drawing a sequence diagram, then checks the drawn diagram
 * against the code index. The check keeps only messages that cite a line inside an indexed
 * function, and renumbers them as it goes. Lanes and frames are then rebuilt from the kept
 * messages, so they never refer to a dropped one. `newIndex` carries the old-to-new message
 * positions from the message pass to the frame pass, so the message loop has to run first.
 */
package com.altatix.diagram.sequence

import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.SequenceFrame
import com.altatix.client.response.SequenceLane
import com.altatix.client.response.SequenceMessage
import com.altatix.workspace.CodeIndex
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A sequence diagram the model draws (lanes, frames, messages citing file and line), and its check against the index. */
object SequenceSpec {

    /** The JSON schema of a drawn diagram. */
    fun schema(): JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("title", "What the flow is, in a few words.")
        .addProperty("lanes", array(
            "The participants, left to right: classes, and systems such as a database, queue or service.",
            JsonObjectSchema.builder()
                .addStringProperty("id", "A short id the messages use.")
                .addStringProperty("name", "The class or system name.")
                .addEnumProperty("kind", listOf("class", "system", "actor"))
                .required("id", "name")
                .build(),
        ))
        .addProperty("frames", array(
            "alt / loop / opt frames around a run of messages.",
            JsonObjectSchema.builder()
                .addEnumProperty("kind", listOf("alt", "loop", "opt"))
                .addStringProperty("label", "The condition, e.g. `for each item` or `if cached`.")
                .addIntegerProperty("from", "Index of the first message inside, from 0.")
                .addIntegerProperty("to", "Index of the last message inside.")
                .required("kind", "from", "to")
                .build(),
        ))
        .addProperty("messages", array(
            "The calls in the order they happen.",
            JsonObjectSchema.builder()
                .addStringProperty("from", "The calling lane's id.")
                .addStringProperty("to", "The called lane's id.")
                .addStringProperty("label", "The call, e.g. `save(order)`.")
                .addStringProperty("file", "The file of the call, by its path from the project root.")
                .addIntegerProperty("line", "The line of the call in that file.")
                .required("from", "to", "label", "file", "line")
                .build(),
        ))
        .build()

    /**
     * The drawn diagram in [args], keeping the messages whose file:line lies in the body of an indexed
     * function (with the called function when an index edge starts there); the rest are counted as
     * dropped. Null when none is kept.
     */
    fun check(index: CodeIndex, args: JsonNode, entryId: String): SequenceDiagram? {
        // A missing `messages` array gives an empty list, so nothing is kept and the method
        // returns null.
        val given = args.path("messages").toList()
        val kept = mutableListOf<SequenceMessage>()
        // Maps each given message's position to its position in `kept`, or -1 when it is dropped;
        // the frames use it to follow their messages.
        val newIndex = IntArray(given.size) { -1 }
        given.forEachIndexed { i, m ->
            val file = m.path("file").asString("").trim().trimStart('/')
            val line = m.path("line").asInt(0)
            // A message whose file:line lies in no indexed function is dropped.
            val fn = index.functionAt(file, line) ?: return@forEachIndexed
            // An edge matches only when it starts in this function at exactly the cited line.
            val edge = index.edges.firstOrNull { it.from == fn.id && it.line == line }
            if (edge == null && line == fn.startLine && fn.endLine > fn.startLine) return@forEachIndexed
            // Set before appending, so it equals the index the new message gets.
            newIndex[i] = kept.size
            // An empty `from` falls back to the function's owner and an empty label to the edge's
            // label; `calls` is the callee's id only when an edge matched.
            kept += SequenceMessage(
                from = m.path("from").asString("").ifEmpty { fn.owner },
                to = m.path("to").asString(""),
                label = m.path("label").asString("").ifEmpty { edge?.label.orEmpty() },
                file = file,
                line = line,
                function = fn.id,
                calls = edge?.to,
            )
        }
        if (kept.isEmpty()) return null
        // A lane with no id takes its name as id, and one with no name takes its id; the kind
        // defaults to "class".
        val declared = args.path("lanes").map {
            val id = it.path("id").asString("").ifEmpty { it.path("name").asString("") }
            SequenceLane(id, it.path("name").asString(id), it.path("kind").asString("class"))
        }
        // The lane ids the kept messages use, in order of first use, without blanks or repeats.
        val used = kept.flatMap { listOf(it.from, it.to) }.filter { it.isNotEmpty() }.distinct()
        // Declared lanes come first, in declared order, and only when used; each id used but not
        // declared is added after them as a class lane named by its id.
        val lanes = declared.filter { it.id in used } +
            used.filter { u -> declared.none { it.id == u } }.map { SequenceLane(it, it, "class") }
        // A frame's old `from..to` positions are mapped through `newIndex`, skipping dropped or
        // out-of-range ones. With 4 messages where 0 and 2 are dropped, `newIndex` is [-1, 0, -1,
        // 1], so a frame over 1..3 becomes 0..1.
        val frames = args.path("frames").mapNotNull { f ->
            val inside = (f.path("from").asInt(0)..f.path("to").asInt(-1)).mapNotNull { newIndex.getOrNull(it)?.takeIf { n -> n >= 0 } }
            // A frame with no `to` gets the empty range 0..-1, as does one with `from` past `to`,
            // so it is left out.
            if (inside.isEmpty()) null else SequenceFrame(f.path("kind").asString("opt"), f.path("label").asString(""), inside.min(), inside.max())
        }
        val entry = index.functions.firstOrNull { it.id == entryId }
        // With no title, it falls back to the entry function as `Owner.label`, else to the raw
        // `entryId`.
        val title = args.path("title").asString("").ifEmpty { entry?.let { "${it.owner}.${it.label}" } ?: entryId }
        // The last value counts the dropped messages.
        return SequenceDiagram(title, lanes, frames, kept, given.size - kept.size)
    }

    /**
     * Wraps an item schema in an array schema with this description.
     */
    private fun array(description: String, item: JsonObjectSchema) =
        JsonArraySchema.builder().description(description).items(item).build()
}
