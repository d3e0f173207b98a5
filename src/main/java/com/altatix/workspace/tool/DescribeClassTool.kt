/*
 * Resolves the model's type reference through `SymbolRef` to an id, then loads the type and its
 * members from the workspace and renders them as a header plus one line per member. The rendered
 * excerpt also records the header line and each member's line as shown locations.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.ClassInfo
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** "describe_class": a type's supertypes and members by signature, without their bodies. */
class DescribeClassTool(private val workspace: WorkspaceManager) : ReadTool {
    override val name = "describe_class"
    override val title = "Describing a class"
    override val description =
        "Describe a type: what it extends and its members by signature (+ public, - private, # protected, ~ package/internal), not their bodies."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("symbol_id", "The type: its symbol_id, else its name or `path/File.kt:42` (a line inside it).").required("symbol_id").build()

    override suspend fun run(args: JsonNode): ToolResult {
        val ref = args.text("symbol_id") ?: return refusal("symbol_id is required.", "name the type by its symbol_id or name.")
        // The same refusal covers a reference that resolves to nothing and an id that is not a
        // type, since `classInfo` returns null for both.
        val info = SymbolRef.id(workspace, ref, methodsOnly = false)?.let(workspace::classInfo)
            ?: return refusal("The index has no type for \"$ref\".", "find_symbol its name.")
        val described = describe(info)
        // The summary gives the type's name and member count.
        return found(described.text, "${info.symbol.name}: ${info.members.size} members", described.shown, "read_code a member's lines for its body.")
    }

    companion object {
        /** The type's header and members as text; it shows the header's and each member's line. */
        fun describe(info: ClassInfo): CodeExcerpt {
            val t = info.symbol
            // For example, "class Foo · src/Foo.kt:3-40 · extends Bar, Baz"; the extends part is
            // left out when there are no supertypes.
            val head = "${t.kind} ${t.name} · ${t.file}:${t.startLine}-${t.endLine}" + if (t.supertypes.isEmpty()) "" else " · extends ${t.supertypes.joinToString()}"
            // A member's symbol_id is added only when it has one, so the model can follow it to
            // other tools.
            val members = info.members.map { "${it.visibility} ${it.signature} · line ${it.line}" + (it.id?.let { id -> " · symbol_id=$id" } ?: "") }
            // The text lists members after the header, or "No members found." when there are none.
            // Every location is a single line: the type's first line, labelled with its name, and
            // each member's line, labelled `Type.member`.
            return CodeExcerpt(
                (listOf(head) + members.ifEmpty { listOf("No members found.") }).joinToString("\n"),
                listOf(CodeLocation(t.file, t.startLine, t.startLine, t.name)) + info.members.map { CodeLocation(t.file, it.line, it.line, "${t.name}.${it.name}") },
            )
        }
    }
}
