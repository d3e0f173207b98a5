/*
 * Turns a tool call into a class diagram for the chat. `call` resolves an optional `symbol_id`
 * through `SymbolRefs` when a workspace is present, asks `ClassDiagramManager` for a diagram by
 * path and focus, and fails with a `ToolFailure` when none comes back or it holds no types. It
 * returns a `ToolResult` with three parts: the text from `describe`, a short summary, and a widget
 * carrying only counts and pattern names. Because the text and the widget come from the same
 * diagram object, they agree.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.string
import com.altatix.client.response.ClassDiagram
import com.altatix.client.response.WidgetResponse
import com.altatix.diagram.classes.ClassDiagramManager
import com.altatix.workspace.WorkspaceManager

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Puts a class diagram in the chat: the classes a folder holds, or the types around one class, with their
 * members, the relations between them and the design patterns found in them. Alongside the widget it gives
 * the model a text summary of the same diagram.
 */
class ShowClassDiagramTool(
  private val classes: ClassDiagramManager,
  private val workspace: WorkspaceManager? = null,
) : AiTool {
  override val name = "show_class_diagram"
  override val title = "Drawing a class diagram"
  override val description =
    "Put a UML class diagram in the chat: classes and interfaces with their methods, and how they relate " +
      "(extends, implements, has, creates, uses), drawn from the code. It also names design patterns the " +
      "structure shows (Abstract Factory, Factory Method, Decorator, Strategy) and the role each class plays. " +
      "Give `path` (a folder or file, from the project root) for its types, or `symbol_id` (a class) for the " +
      "types around that class. Use it for \"how are these classes related\", \"what is the structure\", or a " +
      "pattern question."
  /**
   * Only `title` is required. With neither `path` nor `symbol_id` given, `path` becomes empty and
   * `focus` null.
   */
  override val parameters =
    JsonObjectSchema
      .builder()
      .addStringProperty(
        "path",
        "A folder or file, by its path from the project root; empty for the whole folder.",
      ).addStringProperty(
        "symbol_id",
        "Optional: a class, interface or struct, to draw the types around it instead: ${SymbolRefs.HOW}.",
      ).addStringProperty("title", "A few words saying what the diagram shows.")
      .required("title")
      .build()

  override suspend fun call(
    args: JsonNode,
    context: ToolContext,
  ): ToolResult {
    // Resolve the reference to a type when a workspace is open; otherwise, or if it doesn't resolve, use it as given.
    val focus =
      string(args, "symbol_id")
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.let { id ->
          workspace?.let { SymbolRefs.type(it, id) } ?: id
        }
    // Trimming blanks and then slashes turns " /src/app/ " into "src/app". An absent path becomes
    // empty, which the schema describes as the whole folder.
    val path = string(args, "path")?.trim()?.trim('/').orEmpty()
    // A null diagram is reported as an unknown class when a focus was given, otherwise as no open
    // folder. Both messages carry the same hint about naming a class.
    val diagram =
      classes.diagram(path = path, focus = focus)
        ?: throw ToolFailure(
          if (focus != null) "The index has no class for \"$focus\"." else "No folder is open.",
          "name the class by ${SymbolRefs.HOW}.",
        )
    // A diagram that exists but has no types is a separate failure. The message names the path, or
    // "the folder" when the path is empty.
    if (diagram.classes.isEmpty()) {
      throw ToolFailure(
        "No classes, interfaces or structs were found in ${path.ifEmpty { "the folder" }}.",
        "pick a folder that holds source files.",
      )
    }

    // Without a title the scope is used, and either is cut to 80 characters.
    val title = (string(args, "title") ?: "Classes of ${diagram.scope}").take(80)
    val text = describe(diagram)
    // For example, "Payment flow · 12 types".
    val summary = "$title · ${diagram.classes.size} types"
    // The widget data holds counts and pattern names rather than the classes themselves. `next`
    // steers the model away from listing the classes again.
    return ToolResult(
      text = text,
      summary = summary,
      widget =
        WidgetResponse(
          id = Widgets.id(context),
          component = "class_diagram",
          title = title,
          data =
            mapOf(
              "path" to diagram.scope,
              "focus" to diagram.focus,
              "classes" to diagram.classes.size,
              "relations" to diagram.relations.size,
              "patterns" to diagram.patterns.map { it.name },
            ),
        ),
      next =
        "the diagram is on screen. Do not list its classes again; explain the structure in a " +
          "few sentences, and the role of each class in a pattern it shows.",
    )
  }

  /** The facts the model speaks from: the types, their kind, where they live, their methods and how they relate. */
  private fun describe(diagram: ClassDiagram): String =
    buildString {
      // Maps ids to names, so the focus, relation ends and pattern roles read as names. An id with
      // no matching class prints as "null".
      val name = diagram.classes.associate { it.id to it.name }
      // The heading prefers the focus type, then the scope, then "the whole folder" when the scope
      // is empty.
      appendLine(
        "The user now sees a class diagram of ${diagram.focus?.let { "the types around " + name[it] } ?: diagram.scope.ifEmpty { "the whole folder" }}: " +
          "${diagram.classes.size} types, ${diagram.relations.size} relations.",
      )
      appendLine("Types:")
      diagram.classes.forEach { c ->
        val where = if (c.external) "declared outside, ${c.file}:${c.line}" else "${c.file}:${c.line}"
        val methods =
          if (c.members.isEmpty()) {
            ""
          } else {
            ": " + c.members.joinToString("; ") { "${it.visibility}${it.signature}" }
          }
        appendLine("- ${c.name} «${c.kind}» ($where)$methods")
      }
      if (diagram.relations.isNotEmpty()) {
        appendLine("Relations:")
        // `groupBy` keeps the order in which kinds first appear. Relations extends A→B, uses B→C,
        // extends D→A give "- extends: A → B; D → A" and then "- uses: B → C".
        diagram.relations.groupBy { it.kind }.forEach { (kind, rs) ->
          appendLine("- $kind: " + rs.joinToString("; ") { "${name[it.from]} → ${name[it.to]}" })
        }
      }
      diagram.patterns.forEach { p ->
        appendLine(
          "Pattern ${p.name}: ${p.evidence} Roles: " +
            p.roles.entries.joinToString("; ") { "${name[it.key]} is the ${it.value.lowercase()}" } + ".",
        )
      }
      // These notes appear only when the counts are positive, and each one points to a narrower
      // path.
      if (diagram.omitted > 0) {
        appendLine("${diagram.omitted} less connected types are not drawn; a narrower path draws them.")
      }
      if (diagram.skippedFiles > 0) {
        appendLine(
          "${diagram.skippedFiles} files were not read because the folder is large; a narrower path reads them.",
        )
      }
    }.trimEnd()
}
