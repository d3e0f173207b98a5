package com.altatix.diagram.classes

import com.altatix.client.response.ClassDiagramRelation
import com.altatix.workspace.TypeNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ClassRulesTest {
    /**
     * kind comes before the supertypes vararg, so any call that passes supertypes must also pass
     * kind.
     */
    private fun type(name: String, kind: String = "class", vararg supers: String) =
        TypeNode(name, name, kind, "F.java", 1, 10, "java", supers.toList())

    @Test
    fun `Java fields, constructor calls, parameters and locals give has, creates and uses`() {
        // Only types in this map can be relation targets, so String and int produce nothing.
        val known = listOf(type("Repo"), type("Cache"), type("Clock"), type("Log"), type("Base", "abstract class")).associateBy { it.name }
        val service = type("Service", "class", "Base")
        val lines = """
            public class Service extends Base {
                private final Repo repo;
                private Cache cache = new Cache();
                public void run(Clock clock, int n) {
                    Log log = Log.get();
                    String s = "new Repo()"; // Repo
                }
            }
        """.trimIndent().lines()
        // Base gives extends; the Repo field gives has; the Cache field set with new gives creates
        // and then has; parameter Clock and local Log give uses. The Repo inside the string and
        // the comment adds nothing.
        assertEquals(
            listOf("extends Base", "has Repo", "creates Cache", "has Cache", "uses Clock", "uses Log"),
            ClassRules.relations(service, lines, known).map { "${it.kind} ${it.to}" },
        )
    }

    @Test
    fun `two factories creating two product families are an Abstract Factory, one implementation held is no Strategy`() {
        val types = listOf(
            type("Gui", "interface"), type("Button", "interface"), type("Menu", "interface"),
            type("DarkGui"), type("LightGui"), type("DarkButton"), type("LightButton"), type("DarkMenu"), type("LightMenu"),
            type("Sorter", "interface"), type("Quick"), type("Table"),
        )
        fun r(kind: String, from: String, to: String) = ClassDiagramRelation(kind, from, to)
        // Each family's Gui implements Gui and creates its own Button and Menu, which implement
        // the abstract products.
        val relations = listOf("Dark", "Light").flatMap { v ->
            listOf(
                r("implements", "${v}Gui", "Gui"), r("creates", "${v}Gui", "${v}Button"), r("creates", "${v}Gui", "${v}Menu"),
                r("implements", "${v}Button", "Button"), r("implements", "${v}Menu", "Menu"),
            )
        } + listOf(r("implements", "Quick", "Sorter"), r("has", "Table", "Sorter"))
        // The third argument gives Gui's members: two methods returning the products.
        val found = ClassRules.patterns(types, relations, mapOf("Gui" to "+button(): Button\n+menu(): Menu"))
        assertEquals(listOf("Abstract Factory"), found.map { it.name })
        // Four roles are checked, one for each of the four parts of the pattern.
        assertEquals(
            mapOf("Gui" to "Abstract factory", "DarkGui" to "Concrete factory", "Button" to "Abstract product", "LightMenu" to "Concrete product"),
            found.single().roles.filterKeys { it in setOf("Gui", "DarkGui", "Button", "LightMenu") },
        )
    }
}
