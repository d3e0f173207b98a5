/*
 * Infers class-diagram relations and design patterns by matching source text, not by parsing.
 * relations reads a type's supertypes and then its lines, tracking brace depth to tell members
 * from code inside bodies. From these it emits extends, implements, has, creates and uses edges to
 * other known types. patterns then takes those edges among a set of types and checks each
 * interface or abstract type for Decorator, Strategy and Factory shapes.
 */
package com.altatix.diagram.classes

import com.altatix.client.response.ClassDiagramPattern
import com.altatix.client.response.ClassDiagramRelation
import com.altatix.workspace.TypeNode

/** The rules a class diagram is drawn by: the relations a type's text shows, and the patterns the relations show. */
internal object ClassRules {
    private val WORD = Regex("""[A-Za-z_]\w*""")
    /**
     * A double-quoted literal with escapes; each line is scanned with literals emptied, so names
     * and braces inside strings are not counted.
     */
    private val STRING = Regex(""""(?:\\.|[^"\\])*"""")

    /**
     * The relations of [type] to the [known] types (by name), from its supertypes and its [lines]
     * (the type's own lines, nested types blanked): a field is "has", a constructor call "creates",
     * a parameter or local "uses".
     */
    fun relations(type: TypeNode, lines: List<String>, known: Map<String, TypeNode>): List<ClassDiagramRelation> {
        // A set of (kind, target id) pairs, so a relation seen on several lines is kept once, in
        // first-found order.
        val found = LinkedHashSet<Pair<String, String>>()
        type.supertypes.forEach { s ->
            val target = known[s.substringBefore('<').substringBefore('(').trim().substringAfterLast('.')] ?: return@forEach
            // Only a non-interface inheriting an interface implements it; an interface over an
            // interface, or anything over a class, is extends.
            found += (if (target.kind == "interface" && type.kind != "interface") "implements" else "extends") to target.id
        }
        var depth = 0
        for (raw in lines) {
            val line = STRING.replace(raw, "\"\"").substringBefore("//")
            // at is the depth before this line's braces: the header sits at 0, members at 1 and
            // body code at 2 or more, so a line that opens a body still counts at its own depth.
            val at = depth
            depth += line.count { it == '{' } - line.count { it == '}' }
            // Comment lines are skipped only after depth has been updated from them.
            if (line.trimStart().startsWith("*") || line.trimStart().startsWith("/*")) continue
            for (name in WORD.findAll(line).map { it.value }.toSet()) {
                val target = known[name]?.takeIf { it.id != type.id } ?: continue
                val n = Regex.escape(name)
                // field: a val or var whose declared type names the target, generics included
                // (`val m: Map<K, Repo>`), or whose initializer calls it (`val r = Repo(`).
                val field = Regex("""\b(?:val|var)\s+\w+\s*(?::\s*(?:[\w.]+<[^=()]*|[\w.?\s]*)\b$n\b|=\s*$n\s*\()""")
                val javaVar = Regex("""\b$n\b(?:<[^>]*>)?\s+\w+\s*[;=]""")
                // param: a Kotlin `x: ...Repo` after a line start, ( or comma, or a Java `Repo x,`
                // or `Repo... x)`.
                val param = Regex("""(?:^|[(,])\s*(?:vararg\s+)?\w+\s*:\s*[^,)=]*\b$n\b|\b$n\b(?:<[^>]*>)?(?:\.\.\.)?\s+\w+\s*[,)]""")
                // creates needs `new Repo(` or a bare `Repo(` not after a word, dot or @, inside a
                // body (at > 0), on a line not declaring a fun, class or constructor of that name.
                if (Regex("""\bnew\s+$n\s*[(<]|(?<![\w.@])$n\s*\(""").containsMatchIn(line) && at > 0 &&
                    !Regex("""\b(?:fun|class|constructor)\s+$n\b""").containsMatchIn(line)
                ) {
                    found += "creates" to target.id
                }
                when {
                    // At depth 0 or 1 a field is has; a Java variable at depth 1 is has only when
                    // no ( precedes it, which keeps method parameters out.
                    at <= 1 && field.containsMatchIn(line) -> found += "has" to target.id
                    at == 1 && javaVar.find(line)?.let { '(' !in line.substring(0, it.range.first) } == true -> found += "has" to target.id
                    param.containsMatchIn(line) || (at > 1 && (field.containsMatchIn(line) || javaVar.containsMatchIn(line))) ->
                        found += "uses" to target.id
                }
            }
        }
        val other = found.filter { it.first != "uses" }.map { it.second }.toSet()
        // uses is dropped for any target also reached by a stronger kind, so a type both held and
        // passed in shows only has.
        return found.filter { it.first != "uses" || it.second !in other }.map { ClassDiagramRelation(it.first, type.id, it.second) }
    }

    /**
     * The patterns among [types] by their [relations]; [signatures] holds each type's text (or its member signatures).
     * Decorator: a subtype that also has its supertype. Strategy: an abstraction with two or more
     * implementations, held by a class outside them. Factory Method / Abstract Factory: an abstraction
     * whose implementations create concrete products of one / several abstractions its members return.
     */
    fun patterns(types: List<TypeNode>, relations: List<ClassDiagramRelation>, signatures: Map<String, String>): List<ClassDiagramPattern> {
        val byId = types.associateBy { it.id }
        // Abstract means an interface or a kind starting with abstract; ids outside types never
        // count.
        fun abstract(id: String) = byId[id]?.let { it.kind == "interface" || it.kind.startsWith("abstract") } == true
        fun subs(id: String) = relations.filter { it.to == id && it.kind in SUPER }.map { it.from }.distinct()
        fun has(from: String, to: String, kind: String) = relations.any { it.from == from && it.to == to && it.kind == kind }
        fun name(id: String) = byId[id]?.name ?: id
        val out = mutableListOf<ClassDiagramPattern>()
        // Each abstract type is tested for every pattern independently, so one type may yield
        // several patterns.
        for (top in types.map { it.id }.filter(::abstract)) {
            val impls = subs(top)
            val decorators = impls.filter { has(it, top, "has") }
            if (decorators.isNotEmpty()) {
                out += ClassDiagramPattern(
                    "Decorator",
                    "${decorators.joinToString { name(it) }} implements ${name(top)} and holds a ${name(top)} it wraps.",
                    mapOf(top to "Component") + impls.associateWith { if (it in decorators) "Decorator" else "Concrete component" },
                )
            }
            // Contexts hold the abstraction without implementing it.
            val contexts = relations.filter { it.to == top && it.kind == "has" && it.from !in impls }.map { it.from }.distinct()
            // Strategy needs two or more non-decorator implementations: impls A, B and D with D
            // decorating gives 3 - 1 = 2, which passes.
            if (impls.size - decorators.size >= 2 && contexts.isNotEmpty()) {
                out += ClassDiagramPattern(
                    "Strategy",
                    "${contexts.joinToString { name(it) }} holds a ${name(top)}, which ${impls.size - decorators.size} classes implement interchangeably.",
                    mapOf(top to "Strategy") + (impls - decorators.toSet()).associateWith { "Concrete strategy" } + contexts.associateWith { "Context" },
                )
            }
            val made = impls.associateWith { f -> relations.filter { it.from == f && it.kind == "creates" }.map { it.to } }
            // Products are abstractions inherited by what the implementations create, kept only
            // when their name appears in top's text, and never top itself.
            val products = made.values.flatten().flatMap { x -> relations.filter { it.from == x && it.kind in SUPER && abstract(it.to) }.map { it.to } }
                .distinct().filter { p -> p != top && Regex("""\b${Regex.escape(name(p))}\b""").containsMatchIn(signatures[top].orEmpty()) }
            if (products.isEmpty()) continue
            val concrete = made.values.flatten().filter { x -> products.any { has(x, it, "implements") || has(x, it, "extends") } }.distinct()
            // Two or more products and two or more implementations make an Abstract Factory;
            // anything less is a Factory Method.
            val family = products.size >= 2 && impls.size >= 2
            out += ClassDiagramPattern(
                if (family) "Abstract Factory" else "Factory Method",
                if (family) {
                    "${name(top)} declares the creation of ${products.joinToString { name(it) }}; each of ${impls.joinToString { name(it) }} creates its own family."
                } else {
                    "${name(top)} declares a method returning ${name(products.first())}; ${impls.joinToString { name(it) }} decide which class to create."
                },
                mapOf(top to if (family) "Abstract factory" else "Creator") +
                    impls.filter { made[it].orEmpty().any(concrete::contains) }.associateWith { if (family) "Concrete factory" else "Concrete creator" } +
                    products.associateWith { if (family) "Abstract product" else "Product" } +
                    concrete.associateWith { "Concrete product" },
            )
        }
        return out
    }

    private val SUPER = setOf("implements", "extends")
}
