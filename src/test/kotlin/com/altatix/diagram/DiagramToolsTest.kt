/*
 * Runs the diagram tools as the chat agent runs them, over a project written into a temp folder.
 * read_schema and show_database_diagram work from SQL migrations, and show_class_diagram works
 * from the Kotlin shape classes. show_sequence_diagram checks each drawn message against a call on
 * the cited source line. The last test checks how DefaultDatabaseManager parses the migrations.
 * folder() writes the whole project for each test and returns a WorkspaceManager on it; the tools
 * take JSON arguments and the shared context.
 */
package com.altatix.diagram

import com.altatix.ai.agent.ToolStatus
import com.altatix.assistant.tool.ShowClassDiagramTool
import com.altatix.assistant.tool.ShowDatabaseDiagramTool
import com.altatix.assistant.tool.ShowSequenceDiagramTool
import com.altatix.chatagent.ActiveSkills
import com.altatix.chatagent.ActiveTools
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.client.Json
import com.altatix.client.response.SequenceDiagram
import com.altatix.diagram.classes.DefaultClassDiagramManager
import com.altatix.diagram.schema.DefaultDatabaseManager
import com.altatix.diagram.schema.ReadSchemaTool
import com.altatix.workspace.WorkspaceManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/** The diagram tools run as the chat agent runs them, on a folder made here. */
class DiagramToolsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The context values are fixed and none of them is asserted on.
     */
    private val context = ToolContext("t", "c", ActiveSkills(emptySet(), emptySet()), false, "k", ActiveTools(emptySet()))

    private fun args(json: String) = Json.mapper.readTree(json)

    /**
     * trimIndent removes the raw string's indentation, so asserted line numbers count from the
     * file's first line.
     */
    private fun write(path: String, text: String) =
        dir.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent() + "\n")

    private fun folder(): WorkspaceManager {
        write("db/migrations/V1__users.sql", """
            -- users; first
            CREATE TABLE users (
                id BIGINT PRIMARY KEY,
                email VARCHAR(255) NOT NULL UNIQUE
            );
        """)
        // Semicolons inside the block comment and inside 'a;b' must not split statements; ALTER
        // adds qty and a foreign key to orders; scratch is created and then dropped, so it is
        // absent from the result.
        write("db/migrations/V10__items.sql", """
            /* items; later */ CREATE TABLE items (id INT PRIMARY KEY, order_id BIGINT, note TEXT DEFAULT 'a;b');
            ALTER TABLE items ADD COLUMN qty INT NOT NULL, ADD CONSTRAINT fk_order FOREIGN KEY (order_id) REFERENCES orders (id);
            CREATE TABLE scratch (id INT);
            DROP TABLE scratch;
        """)
        write("db/migrations/V2__orders.sql", """
            CREATE TABLE IF NOT EXISTS "public"."orders" (
                id BIGINT NOT NULL,
                user_id BIGINT REFERENCES users(id),
                total NUMERIC(10, 2) DEFAULT 0,
                CONSTRAINT pk_orders PRIMARY KEY (id)
            );
        """)
        // Shape has two plain implementations, Circle and Square.
        write("src/shapes/Shape.kt", "package shapes\n\ninterface Shape {\n    fun area(): Double\n}")
        write("src/shapes/Circle.kt", "package shapes\n\nclass Circle(val r: Double) : Shape {\n    override fun area(): Double = r * r * 3.14\n}")
        write("src/shapes/Square.kt", "package shapes\n\nclass Square(val a: Double) : Shape {\n    override fun area(): Double = a * a\n}")
        // Bordered both implements Shape and holds a Shape, the decorator case.
        write("src/shapes/Bordered.kt", """
            package shapes

            class Bordered(private val inner: Shape) : Shape {
                override fun area(): Double = inner.area() + 1.0
            }
        """)
        // Canvas holds a Shape and calls it, the strategy-context case.
        write("src/shapes/Canvas.kt", """
            package shapes

            class Canvas(private val shape: Shape) {
                fun draw(scale: Double): Double {
                    return shape.area() * scale
                }
            }
        """)
        // CircleFactory constructs a Circle, the factory-method case.
        write("src/shapes/Factory.kt", """
            package shapes

            interface ShapeFactory {
                fun make(): Shape
            }

            class CircleFactory : ShapeFactory {
                override fun make(): Shape = Circle(1.0)
            }
        """)
        write("src/flow/App.kt", """
            class App(private val service: Service) {
                fun main() {
                    service.handle()
                }
            }

            class Service(private val repo: Repo) {
                fun handle() {
                    repo.save()
                }
            }

            class Repo {
                fun save() {
                    println("saved")
                }
            }
        """)
        return WorkspaceManager(dir)
    }

    @Test
    fun `read_schema lists the tables, reads one, and refuses an unknown table or a folder without SQL`() = runBlocking<Unit> {
        val tool = ReadSchemaTool(DefaultDatabaseManager(folder()))
        // Each output line starts with a table name, in migration order; scratch is missing
        // because it was dropped.
        val all = tool.run(args("{}"))
        assertEquals(ToolStatus.SUCCESS, all.status)
        assertEquals(listOf("users", "public.orders", "items"), all.text.lines().map { it.substringBefore(' ') })
        // The lookup ignores case and matches without the "public." prefix; the reference from
        // items was added by ALTER in a later migration.
        val orders = tool.run(args("""{"table": "ORDERS"}""")).text
        assertTrue("References: (user_id) → users(id)" in orders, orders)
        assertTrue("Referenced by: items(order_id)" in orders, orders)
        // An unknown table gives REFUSED with suggested next steps naming real tables, not an
        // exception.
        val unknown = tool.run(args("""{"table": "invoices"}"""))
        assertEquals(ToolStatus.REFUSED, unknown.status)
        assertTrue("Next:" in unknown.text && "users" in unknown.text)
        // A root with no SQL is refused in the same way.
        assertEquals(ToolStatus.REFUSED, tool.run(args("""{"root": "src"}""")).status)
    }

    @Test
    fun `show_database_diagram draws the best root and fails on a folder without SQL`() = runBlocking<Unit> {
        val card = ShowDatabaseDiagramTool(folder()).call(args("""{"title": "Shop"}"""), context).widget!!
        assertEquals("database_diagram", card.component)
        // 3 tables; 2 relations (orders to users, items to orders); 3 migration files under
        // db/migrations.
        assertEquals(listOf("db/migrations", 3, 2, 3), listOf("root", "tables", "relations", "migrations").map { card.data[it] })
        val empty = WorkspaceManager(dir.resolve("src").also { it.createDirectories() })
        // Unlike read_schema, which returns REFUSED, this tool throws ToolFailure for a folder
        // without SQL.
        assertThrows(ToolFailure::class.java) { runBlocking { ShowDatabaseDiagramTool(empty).call(args("""{"title": "x"}"""), context) } }
    }

    @Test
    fun `show_class_diagram names the relations and patterns, and fails on an unknown class`() = runBlocking<Unit> {
        val workspace = folder()
        val tool = ShowClassDiagramTool(DefaultClassDiagramManager(workspace), workspace)
        // path limits the diagram to the classes under src/shapes.
        val text = tool.call(args("""{"path": "src/shapes", "title": "Shapes"}"""), context).text
        assertTrue("- implements: " in text && "Bordered → Shape" in text, text)
        assertTrue("- has: " in text && "Canvas → Shape" in text, text)
        assertTrue("- creates: CircleFactory → Circle" in text, text)
        assertTrue("Pattern Decorator" in text && "Bordered is the decorator" in text, text)
        assertTrue("Pattern Strategy" in text && "Canvas is the context" in text, text)
        assertTrue("Pattern Factory Method" in text && "Circle is the concrete product" in text, text)
        val around = tool.call(args("""{"symbol_id": "Canvas", "title": "Canvas"}"""), context).text
        // With a symbol_id, the diagram shows only the types around Canvas, and the text counts 2.
        assertTrue(around.startsWith("The user now sees a class diagram of the types around Canvas: 2 types"), around)
        assertThrows(ToolFailure::class.java) { runBlocking { tool.call(args("""{"symbol_id": "Nowhere", "title": "x"}"""), context) } }
    }

    @Test
    fun `show_sequence_diagram keeps the cited calls and fails when none is in the code`() = runBlocking<Unit> {
        val tool = ShowSequenceDiagramTool(folder())
        val drawn = """{"entry_symbol_id": "App.main", "title": "Save",
            "lanes": [{"id": "app", "name": "App"}, {"id": "svc", "name": "Service"}, {"id": "repo", "name": "Repo"}],
            "frames": [{"kind": "opt", "label": "if new", "from": 1, "to": 2}],
            "messages": [
              {"from": "app", "to": "svc", "label": "handle()", "file": "src/flow/App.kt", "line": 3},
              {"from": "svc", "to": "repo", "label": "save()", "file": "/src/flow/App.kt", "line": 9},
              {"from": "repo", "to": "app", "label": "invented()", "file": "src/flow/App.kt", "line": 40}]}"""
        val diagram = tool.call(args(drawn), context).widget!!.data["diagram"] as SequenceDiagram
        // The third message is dropped and reported as dropped = 1.
        assertEquals(listOf(3, 9), diagram.messages.map { it.line })
        assertEquals(listOf("svc", "repo"), diagram.messages.map { it.to })
        assertTrue(diagram.messages.all { it.calls != null }, diagram.toString())
        assertEquals(1, diagram.dropped)
        // The frame's 1 to 2 is read as positions counted from 0, so it covered the second and
        // third messages; with the third dropped, it becomes 1 to 1.
        assertEquals(listOf(1 to 1), diagram.frames.map { it.from to it.to })
        val none = drawn.replace("\"line\": 3", "\"line\": 33").replace("\"line\": 9", "\"line\": 99")
        assertThrows(ToolFailure::class.java) { runBlocking { tool.call(args(none), context) } }
    }

    @Test
    fun `SQL is read in migration order with lines, types, keys, ALTER and DROP`() = runBlocking<Unit> {
        val workspace = folder()
        // The leading and trailing slashes in "/db/" are accepted.
        val diagram = DefaultDatabaseManager(workspace).diagram("/db/")!!
        // Numeric order: V10 comes after V2, although it sorts before V2 as text.
        assertEquals(listOf("V1__users.sql", "V2__orders.sql", "V10__items.sql"), diagram.migrations.map { it.file.substringAfterLast('/') })
        // Mixed case and quotes around the name are matched against public.orders.
        val orders = ReadSchemaTool.find(diagram, "Public.\"ORDERS\"")!!
        assertEquals(listOf(1, 6, listOf("id")), listOf(orders.line, orders.endLine, orders.primaryKey))
        // A type keeps its parameters as written, e.g. NUMERIC(10, 2).
        assertEquals(listOf("BIGINT", "BIGINT", "NUMERIC(10, 2)"), orders.columns.map { it.type })
        val items = ReadSchemaTool.find(diagram, "items")!!
        // qty, added by ALTER, follows the columns from CREATE and keeps its NOT NULL.
        assertEquals(listOf("id", "order_id", "note", "qty"), items.columns.map { it.name })
        assertTrue(items.columns.last().notNull && items.line == 1 && items.endLine == 1)
        // Edges follow migration order: the inline REFERENCES from V2 first, then the foreign key
        // added in V10.
        assertEquals(listOf("public.orders→users", "items→public.orders"), diagram.edges.map { "${it.from}→${it.to}" })
        assertNull(ReadSchemaTool.find(diagram, "scratch"))
        assertEquals("db/migrations", DefaultDatabaseManager(workspace).roots().first().dir)
        assertNull(DefaultDatabaseManager(workspace).diagram("src"))
    }
}
