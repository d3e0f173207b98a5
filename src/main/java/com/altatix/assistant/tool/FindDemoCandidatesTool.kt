/*
 * Finds demo candidates by reading the workspace files that DemoScripts wants and passing their
 * text to demos.candidates, which returns candidates, likely origins and a truncation flag. The
 * tool filters the candidates by the optional surface argument, groups them under labelled
 * headings, and then adds either the studio's app address or the detected origins. When nothing is
 * left to show, it returns a separate reply that suggests searching by hand.
 */
package com.altatix.assistant.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.workspace.WorkspaceManager

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

import tools.jackson.databind.JsonNode

/**
 * Lists what the codebase lets a person do: pages, screens and endpoints found by the
 * framework rules, plus where the app probably runs.
 */
class FindDemoCandidatesTool(
  private val workspace: WorkspaceManager,
  private val demos: DemoScripts,
) : AiTool {
  override val name = "find_demo_candidates"
  override val title = "Finding what can be demoed"

  override val description =
    "List what this codebase lets a person do, found from its routers and route " +
      "declarations: web pages, phone screens and HTTP endpoints, each with file and line, " +
      "plus the local addresses the app probably runs on. Call it first when asked what can " +
      "be demoed, then read the files of the ones worth showing. Optional `surface` narrows " +
      "it to web, terminal or mobile."

  override val parameters: JsonObjectSchema =
    JsonObjectSchema.builder()
      .addEnumProperty("surface", listOf("web", "terminal", "mobile"), "Only this kind.")
      .build()

  override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
    // The full list is kept so that truncation can be judged from its size, while only the first
    // MAX_FILES paths are read. For example, 3500 wanted files means 3000 are read and truncated
    // is true.
    val wanted = workspace.tree().files.filter(demos::wants)
    val paths = wanted.take(MAX_FILES)
    val sources = buildList {
      for (path in paths) {
        val bytes =
          runCatching { workspace.file(path) }
            // Unreadable files are skipped, but a cancelled coroutine must still stop.
            .onFailure { if (it is CancellationException) coroutineContext.ensureActive() }
            .getOrNull() ?: continue
        // Files larger than MAX_BYTES are dropped without being counted as truncation. A file of
        // exactly 400,000 bytes is still kept.
        if (bytes.size <= MAX_BYTES) add(path to bytes.decodeToString())
      }
    }
    val all = demos.candidates(sources, truncated = wanted.size > MAX_FILES)
    val surface = string(args, "surface")
    // A missing surface argument keeps every candidate.
    val only = all.candidates.filter { surface == null || it.surface == surface }
    // This short reply is used only when both the filtered candidates and the origins are empty.
    // If the filter removes every candidate but origins remain, the normal output is built and
    // holds only the origin lines.
    if (only.isEmpty() && all.origins.isEmpty()) {
      return ToolResult(
        text =
          "No routes, pages, screens or endpoints were found by the framework rules in " +
            "${all.scannedFiles} files.",
        summary = "nothing found",
        next =
          "grep for the app's navigation (links, menus) or its HTTP handlers; the framework " +
            "may be one the rules do not know.",
      )
    }
    val out = buildString {
      // groupBy keeps the order in which each surface first appears.
      for ((kind, items) in only.groupBy { it.surface }) {
        // Any surface other than web or terminal falls to the phone label.
        val label =
          when (kind) {
            "web" -> "Web pages"
            "terminal" -> "HTTP endpoints (demo through a terminal)"
            else -> "Phone screens (not recordable yet)"
          }
        appendLine("$label:")
        for (c in items) {
          // The method and its trailing space are added only when a method is present.
          val method = c.method?.let { "$it " } ?: ""
          appendLine("- $method${c.path}  (${c.framework}, ${c.file}:${c.line})")
        }
      }
      // A studio address takes precedence, and when one is set no origins are listed.
      val studioShows = demos.studioApp()
      if (studioShows != null) {
        appendLine(
          "The studio shows the app at $studioShows: the demo is of that app. " +
            "Leave origin out of the demo tools."
        )
      } else if (all.origins.isNotEmpty()) {
        appendLine("Where the app probably runs:")
        for (hit in all.origins) appendLine("- ${hit.url}  (${hit.why}, ${hit.file}:${hit.line})")
      }
      if (all.truncated) appendLine("(Cut: more files or candidates than one look covers.)")
    }
    return ToolResult(
      text = out,
      summary = "${only.size} candidates",
      next =
        "group these into use cases a person would recognize (several pages can be one " +
          "flow). Read a page's component or an endpoint's handler before drafting its demo; " +
          "the names on screen and the validation rules are there.",
    )
  }

  companion object {
    const val MAX_FILES = 3000
    const val MAX_BYTES = 400_000
  }
}
