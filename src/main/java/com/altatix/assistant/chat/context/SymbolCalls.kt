package com.altatix.assistant.chat.context

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.FlowNode
import com.altatix.workspace.WorkspaceManager

/**
 * Says which functions call a function and which it calls, taken from the workspace's
 * static call graph.
 *
 * Edges are resolved statically, so dynamic dispatch, callbacks and framework calls do
 * not appear.
 */
class SymbolCalls(private val workspace: WorkspaceManager) {

    /**
     * Renders the callers and callees of [node], each side capped at [MAX_LINKS] entries,
     * and collects the code locations it mentions.
     */
    suspend fun describe(node: FlowNode): ContextSection {
        val name = "${node.owner}.${node.label}"
        val locations = mutableListOf<CodeLocation>()
        val sections = mutableListOf<String>()

        val usage = workspace.references(node.id)
        val callers = usage?.sites.orEmpty()
        if (callers.isEmpty()) {
            sections += "Called by: nothing the graph could link. That does not prove nothing " +
                    "calls it: search for its name."
        } else {
            val more = usage?.moreSites ?: 0
            val shown = callers.take(MAX_LINKS)
            // The hidden count covers sites cut by the cap plus the moreSites the lookup reported
            // without returning them. For example, 35 sites and 10 more show 30, with 15 hidden
            // out of 45.
            val hidden = maxOf(0, callers.size - MAX_LINKS) + more
            val total = callers.size + more
            val counted = if (hidden > 0) "${shown.size} of $total; search for its name to find the other $hidden" else shown.size.toString()
            // The trailing newline from the last appendLine is removed so that the sections join
            // with exactly one line break between them.
            sections += buildString {
                appendLine("Called by ($counted):")
                shown.forEach { site ->
                    locations += CodeLocation(site.file, site.line, site.line, site.caller)
                    appendLine("- ${site.caller} · symbol_id=${site.callerId} · ${site.file}:${site.line} | ${site.code.trim()}")
                }
            }.removeSuffix("\n")
        }

        val callees = workspace.edges(node.id, true)
            .filter { it.type == "call" }
        if (callees.isEmpty()) {
            sections += "Calls: nothing the graph could link (library and dynamic calls are not linked)."
        } else {
            // Edges whose target node is unknown are left out.
            val resolved = callees.take(MAX_LINKS).mapNotNull { workspace.node(it.to)?.let { target -> it to target } }
            // This count covers both edges past the cap and capped edges whose target is unknown.
            // For example, 40 edges with 28 of the first 30 resolved gives 12.
            val hidden = callees.size - resolved.size
            val counted = if (hidden > 0) "${resolved.size} of ${callees.size}; the function's own lines show the other $hidden" else "${resolved.size}"
            sections += buildString {
                appendLine("Calls ($counted):")
                // joinToString leaves no trailing newline, so no suffix needs stripping here.
                append(resolved.joinToString("\n") { (edge, target) ->
                    locations += CodeLocation(node.file, edge.line, edge.line, "${target.owner}.${target.label}")
                    "- ${target.owner}.${target.label} · symbol_id=${target.id} · ${target.file}:${target.startLine}-${target.endLine} · called at line ${edge.line}"
                })
            }
        }

        val body = buildString {
            appendLine("Calls of $name, from the app's static call graph (possible calls; dynamic dispatch, callbacks and frameworks are not resolved):")
            append(sections.joinToString("\n"))
        }
        return ContextSection(body.trimEnd(), locations)
    }

    private companion object {
        // Most callers, and most callees, listed; the rest are only counted.
        const val MAX_LINKS = 30
    }
}
