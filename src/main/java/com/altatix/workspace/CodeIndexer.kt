/*
 * Builds the code index from parsed sources and answers per-declaration queries over it. build
 * works in two passes: declare walks each file's blanked lines with a stack of open declarations
 * and records types and functions, then calls links call-like text inside each function to indexed
 * functions whose label equals the called name. The returned Built keeps the sources and each
 * Decl's extent, which structure, members and signature use to re-read headers and bodies. Decl
 * lines are 0-based, while index nodes, edges and blocks are 1-based.
 */
package com.altatix.workspace

import com.altatix.client.response.FlowNode

/** A declaration's extent in its [Source], 0-based: its lines and where its header stops. */
internal class Decl(val id: String, val name: String, val line: Int, val end: Int, val headLine: Int, val headCol: Int, val type: Boolean)

/** A built index with what the queries need besides it: the sources and the declarations. */
internal class Built(val index: CodeIndex, val snapshot: String, val sources: Map<String, Source>, val decls: Map<String, Decl>) {
    val nodes = index.functions.associateBy { it.id }
    val types = index.types.associateBy { it.id }
    val outgoing = index.edges.groupBy { it.from }
    val incoming = index.edges.groupBy { it.to }
}

/** Builds the [CodeIndex] of some source files by the [Rules] of their languages. */
internal object CodeIndexer {
    /**
     * An optional single qualifier ending in . or ?., then the called name and its parenthesis: in
     * `a.b.c(` the match is `b.c(`, with qualifier b and name c; a bare `f(` leaves the qualifier
     * empty.
     */
    private val CALL = Regex("""(?:([A-Za-z_$][\w$]*)\s*\??\.\s*)?([A-Za-z_$][\w$]*)\s*\(""")

    fun build(sources: List<Source>, snapshot: String): Built {
        val types = mutableListOf<TypeNode>()
        val functions = mutableListOf<FlowNode>()
        val decls = mutableMapOf<String, Decl>()
        // All files are declared before any call is read, so a call may link to a function
        // declared in a later file.
        for (src in sources) declare(src, types, functions, decls)
        val byLabel = functions.groupBy { it.label }
        val edges = sources.flatMap { calls(it, functions.filter { f -> f.file == it.path }, byLabel) }
        val index = CodeIndex(sources.map { it.path }, types, functions, edges)
        return Built(index, snapshot, sources.associateBy { it.path }, decls)
    }

    private fun declare(src: Source, types: MutableList<TypeNode>, functions: MutableList<FlowNode>, decls: MutableMap<String, Decl>) {
        val stack = ArrayDeque<Decl>()
        val fileOwner = src.path.substringAfterLast('/').substringBeforeLast('.')
        for (i in src.clean.indices) {
            val line = src.clean[i]
            if (line.isBlank()) continue
            // Drops declarations that ended above this line, leaving the innermost enclosing one
            // on top.
            while (stack.isNotEmpty() && stack.last().end < i) stack.removeLast()
            val type = src.rules.types.find(line)
            if (type != null) {
                val name = type.groups["name"]!!
                // Scanning starts just past the name, so the brackets of type parameters or a
                // constructor after it are counted.
                val (end, hl, hc) = src.declaration(i, name.range.last + 1)
                val id = "${src.path}#${name.value}@${i + 1}"
                val header = header(src, i, hl, hc).substring(name.range.last + 1)
                types += TypeNode(id, name.value, kind(type), src.path, i + 1, end + 1, src.language, supertypes(src, header))
                Decl(id, name.value, i, end, hl, hc, true).also { decls[id] = it; stack.addLast(it) }
                continue
            }
            val container = stack.lastOrNull()
            // Member lines lie below the type's header and, outside Python, exactly one brace
            // level deeper; only there do the keywordless method rules apply, so a call such as
            // foo( in a method body is not read as a declaration.
            val member = container != null && container.type && i > container.headLine &&
                (src.python || src.depth[i] == src.depth[container.headLine] + 1)
            for (rule in src.rules.functions + if (member) src.rules.methods else emptyList()) {
                val m = rule.find(line) ?: continue
                val name = m.groups["name"]!!.value
                if (name in Rules.KEYWORDS) continue
                // A rule with a return-type group needs a type unless the name equals the
                // enclosing declaration's, as a constructor's does; a keyword taken as the type,
                // as in `return foo(`, rejects the match.
                if ("?<type>" in rule.pattern) {
                    val returns = m.groups["type"]?.value
                    if (returns == null && name != container?.name || returns in Rules.KEYWORDS) continue
                }
                // When the match ends at the opening bracket, scanning restarts right after the
                // name so that bracket is counted.
                val col = if (m.value.endsWith("(") || m.value.endsWith("<")) m.groups["name"]!!.range.last + 1 else m.range.last + 1
                val (end, hl, hc) = src.declaration(i, col)
                val owner = stack.lastOrNull { it.type }?.name ?: fileOwner
                val id = "${src.path}#$owner.$name@${i + 1}"
                functions += FlowNode(id, owner, name, src.path, i + 1, end + 1, src.language)
                // Functions are pushed too, so lines of a function body are never member lines of
                // the type around it.
                Decl(id, name, i, end, hl, hc, false).also { decls[id] = it; stack.addLast(it) }
                break
            }
        }
    }

    private fun kind(m: MatchResult): String {
        val mods = m.groups["mods"]?.value.orEmpty()
        // Kotlin spells enum, abstract and sealed as modifiers of class, so those map to enum and
        // abstract class; @interface maps to interface.
        return when (val kind = m.groups["kind"]!!.value) {
            "class" -> when {
                "enum" in mods -> "enum"
                "abstract" in mods || "sealed" in mods -> "abstract class"
                else -> "class"
            }
            "@interface" -> "interface"
            else -> kind
        }
    }

    /** The cleaned header text of a declaration from its first line's start to where its header stops. */
    fun header(src: Source, line: Int, headLine: Int, headCol: Int): String =
        (line..headLine).joinToString(" ") { j -> if (j == headLine) src.clean[j].take(headCol) else src.clean[j] }

    private fun supertypes(src: Source, header: String): List<String> {
        val text = when {
            src.python -> Regex("""^\s*\((.*)\)""").find(header)?.groupValues?.get(1).orEmpty()
            src.language == "kotlin" -> unbracketed(header).substringAfter(':', "").substringBefore(" where ")
            else -> Regex("""\b(?:extends|implements)\s+(.*)""").find(header)?.groupValues?.get(1).orEmpty()
                .replace(Regex("""\bimplements\b"""), ",")
        }
        // Drops parts holding = and the bare object base, as in Python's metaclass=M or object,
        // then keeps each part's first dotted name after cutting a Kotlin by delegation: `(val x:
        // Int) : Bar(x), Baz by impl` gives Bar and Baz.
        return splitTop(text).filterNot { '=' in it || it == "object" }
            .mapNotNull { Regex("""[\w.]+""").find(unbracketed(it).replace(Regex("""\bby\b.*"""), ""))?.value }
    }

    private fun calls(src: Source, own: List<FlowNode>, byLabel: Map<String, List<FlowNode>>): List<FlowEdge> {
        val inner = arrayOfNulls<FlowNode>(src.clean.size)
        // Larger functions are written first and smaller ones overwrite them, so each line maps to
        // its innermost function; lines outside every function stay null and their calls are
        // skipped.
        own.sortedByDescending { it.endLine - it.startLine }.forEach { f ->
            for (l in f.startLine - 1 until f.endLine) inner[l] = f
        }
        // Labels declared on each line, so a declaration's own name before its parenthesis is not
        // taken as a call.
        val declared = own.groupBy({ it.startLine - 1 }, { it.label })
        val edges = LinkedHashSet<FlowEdge>()
        src.clean.forEachIndexed { l, text ->
            val caller = inner[l] ?: return@forEachIndexed
            for (m in CALL.findAll(text)) {
                val (qualifier, name) = m.destructured
                if (name in Rules.KEYWORDS || declared[l]?.contains(name) == true) continue
                val all = byLabel[name] ?: continue
                // No qualifier, this or self prefers the caller's owner, then its file; super
                // prefers other owners; any other qualifier picks owners of that name in any case,
                // so repo.save( finds Repo's save. If nothing fits, every function of that label
                // is linked.
                val chosen = when (qualifier) {
                    "this", "self", "" -> all.filter { it.owner == caller.owner }.ifEmpty { all.filter { it.file == caller.file } }
                    "super" -> all.filter { it.owner != caller.owner }
                    else -> all.filter { it.owner.equals(qualifier, ignoreCase = true) }
                }.ifEmpty { all }
                // Confidence counts every indexed function of that label, not just the chosen
                // ones.
                val confidence = if (all.size == 1) "exact" else "name"
                chosen.forEach { edges += FlowEdge("call", caller.id, it.id, l + 1, confidence, m.value.replace(Regex("""\s+"""), "")) }
            }
        }
        return edges.toList()
    }

    /** The parameters and top-level blocks of the function [decl] of [src]. */
    fun structure(src: Source, decl: Decl): Structure {
        val header = header(src, decl.line, decl.headLine, decl.headCol)
        // The parameter list is the first parenthesis after the name; its close is found by
        // counting depth, or is the header's end if it never closes.
        val from = header.indexOf('(', header.indexOf(decl.name) + decl.name.length)
        val params = if (from < 0) emptyList() else {
            var depth = 0
            val close = (from until header.length).firstOrNull { c ->
                if (header[c] == '(') depth++ else if (header[c] == ')') depth--
                depth == 0
            } ?: header.length
            splitTop(header.substring(from + 1, close)).mapNotNull { parameter(src.language, it) }
        }
        return Structure(params, blocks(src, decl))
    }

    private fun parameter(language: String, text: String): Parameter? {
        // Strips annotations and modifiers, any default value and a leading * or ... of rest
        // parameters: `vararg items: List<String> = emptyList()` becomes `items: List<String>`.
        val t = text.replace(Regex("""@[\w.]+(\([^)]*\))?\s*|\b(final|vararg|val|var|noinline|crossinline|readonly|public|private|protected)\s+"""), "")
            .substringBefore('=').trim().trimStart('*', '.')
        if (t.isEmpty() || t == "/" || (language == "python" && (t == "self" || t == "cls"))) return null
        return when {
            // Java puts the type first, taking all before the last space as the type; elsewhere a
            // colon splits name from type, trimming an optional ? from the name, and a
            // destructuring pattern starting with { stays whole with no type.
            language == "java" -> Parameter(t.substringAfterLast(' ').trimStart('.'), t.substringBeforeLast(' ', "").trim().ifEmpty { null })
            ':' in t && !t.startsWith("{") -> Parameter(t.substringBefore(':').trim().trimEnd('?'), t.substringAfter(':').trim())
            else -> Parameter(t, null)
        }
    }

    private fun blocks(src: Source, decl: Decl): List<Block> {
        val body: IntRange
        val starts: List<Int>
        if (src.python) {
            body = decl.headLine + 1..decl.end
            val indent = body.firstOrNull { !src.blankAt(it) }?.let(src::indent) ?: return emptyList()
            starts = body.filter { !src.blankAt(it) && src.indent(it) == indent && !CONTINUED.containsMatchIn(src.clean[it]) }
        } else {
            val head = src.clean[decl.headLine].getOrNull(decl.headCol)
            // An expression body after = is one return block over the whole declaration.
            if (head == '=') return listOf(block(src, decl.line, decl.end, "return"))
            if (head != '{' || decl.end <= decl.headLine) return emptyList()
            body = decl.headLine + 1 until decl.end
            // Steps are lines at the depth of the body's first line that neither start with a
            // closer or continuation such as } else nor follow a line that continues onto them.
            val base = src.depth[decl.headLine + 1]
            starts = body.filter {
                !src.blankAt(it) && src.depth[it] == base && !CONTINUED.containsMatchIn(src.clean[it]) && !src.continues(it - 1)
            }
        }
        return starts.mapIndexed { k, s ->
            var e = (starts.getOrNull(k + 1) ?: (body.last + 1)) - 1
            while (e > s && src.blankAt(e)) e--
            block(src, s, e, null)
        }
    }

    private fun block(src: Source, start: Int, end: Int, kind: String?): Block {
        val word = Regex("""^\s*(\w+)""").find(src.clean[start])?.groupValues?.get(1)
        val k = kind ?: when (word) {
            "if" -> "if"
            "for", "foreach" -> "for"
            "while", "do" -> "while"
            "try" -> "try"
            "when", "switch", "match" -> "when/switch"
            "return" -> "return"
            else -> "statement"
        }
        return Block(k, start + 1, end + 1, src.raw.subList(start, end + 1).joinToString("\n").trimIndent())
    }

    private val CONTINUED = Regex("""^\s*(}|\)|\]|\.|\?|:|else\b|elif\b|catch\b|except\b|finally\b)""")

    /** The members of the type [decl] of [src]: its functions, and its fields by the language's rule. */
    fun members(src: Source, decl: Decl, functions: List<FlowNode>, decls: Map<String, Decl>): List<Member> {
        // A function belongs to the latest-starting type whose body holds its first line, so
        // methods of a nested type are not listed for the outer one.
        val types = decls.values.filter { it.type && it.id.startsWith(src.path + "#") }
        val own = functions.filter { f ->
            f.file == src.path && types.filter { f.startLine - 1 in it.line + 1..it.end }.maxByOrNull { it.line } == decl
        }
        val indent = (decl.headLine + 1..decl.end).firstOrNull { !src.blankAt(it) }?.let(src::indent)
        val fields = (decl.line..decl.end).filter { i ->
            own.none { i + 1 in it.startLine..it.endLine } &&
                (i <= decl.headLine || if (src.python) src.indent(i) == indent else src.depth[i] == src.depth[decl.headLine] + 1)
        }.flatMap { i ->
            val text = if (i == decl.headLine) src.clean[i].take(decl.headCol) else src.clean[i]
            // Kotlin may declare several properties on a line, as in `class P(private val x: Int,
            // val y: String)`; other languages take one field per line, never from the
            // declaration's first line.
            val found = if (src.language == "kotlin") src.rules.field.findAll(text).toList() else listOfNotNull(src.rules.field.find(text)?.takeIf { i > decl.line })
            found.map { m ->
                val name = m.groups["name"]!!.value
                Member(name, "field", visibility(src, name, m.value), m.value.trim().trimStart('(', ',').trimEnd('=', ';').trim(), i + 1)
            }
        }
        // Fields come first, so distinctBy keeps one entry per kind and name, dropping later
        // overloads, before the list is ordered by line.
        return (fields + own.map { f ->
            val d = decls.getValue(f.id)
            Member(f.label, "function", visibility(src, f.label, src.raw[d.line]), signature(src, d), f.startLine, f.id)
        }).distinctBy { it.kind to it.name }.sortedBy { it.line }
    }

    private fun visibility(src: Source, name: String, line: String): String {
        val mods = line.substringBefore(name)
        // Names starting with # and Python names with one leading underscore count as private,
        // dunder names do not; without a keyword, Java members are package-level and other
        // languages' are public.
        return when {
            "private" in mods || name.startsWith("#") || (src.python && name.startsWith("_") && !name.startsWith("__")) -> "-"
            "protected" in mods -> "#"
            "internal" in mods -> "~"
            "public" in mods || src.language != "java" -> "+"
            else -> "~"
        }
    }

    /** A declaration's header as written, on one line. */
    fun signature(src: Source, decl: Decl): String =
        (decl.line..decl.headLine).joinToString(" ") { j -> if (j == decl.headLine) src.raw[j].take(decl.headCol) else src.raw[j] }
            .replace(Regex("""\s+"""), " ").trim().trimEnd(':', '{', '=', ';').trim().take(160)
}
