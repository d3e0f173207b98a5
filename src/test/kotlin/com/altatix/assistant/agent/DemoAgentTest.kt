/*
 * Runs the demo agent through a DefaultAiManager whose Agents hold the chat agent and a DemoAgent
 * over a DemoStudio, on a small project written into the TestStack folder: a Vite app with React
 * Router routes and an Express API. Each question lists "call <tool> <json>" lines, and ask
 * reduces the turn's events to completed tool calls and widgets, which the tests check together
 * with the studio's state. The first three tests cover finding and offering demos, drafting and
 * rewording one, and refusing malformed calls with a hint for the next step. The last two call the
 * studio directly to test route detection across frameworks and script validation.
 */
package com.altatix.assistant.agent

import com.altatix.TestStack
import com.altatix.assistant.DefaultAiManager
import com.altatix.client.request.ChatRequest
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import com.altatix.client.response.ToolCallResponse
import com.altatix.client.response.WidgetResponse
import com.altatix.stubs.DemoStudio
import java.nio.file.Files
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DemoAgentTest {
    private val stack = TestStack().apply {
        write("package.json", """{"scripts": {"dev": "vite", "start:api": "PORT=4000 node server.js", "test": "vitest"}, "dependencies": {"react-router-dom": "6"}}""")
        write("src/App.jsx", "import { Route } from \"react-router-dom\";\nexport const App = () => <Routes>\n  <Route path=\"/\" element={<Home/>} />\n  <Route path=\"/orders\" element={<Orders/>} />\n</Routes>;\n")
        write("server.js", "const app = express();\napp.get(\"/api/orders\", list);\napp.post('/api/orders', add);\napp.listen(4000);\n")
    }
    /**
     * The studio serves the app at port 5173; outputs name this origin, and a demo drafted for
     * another origin is refused.
     */
    private val studio = DemoStudio(stack.folder, app = "http://localhost:5173")
    private val manager = DefaultAiManager(
        stack.models, stack.workspace, stack.conversations, stack.events, stack.engine, stack.usage,
        Agents(stack.agents.chat, DemoAgent(stack.workspace, studio)), stack.memory, stack.credentials, after = stack.after,
    )

    @AfterEach
    fun close() = stack.close()

    /**
     * Creates parent directories first, so nested paths such as src/App.jsx can be written.
     */
    private fun TestStack.write(path: String, text: String) {
        Files.createDirectories(folder.resolve(path).parent)
        Files.writeString(folder.resolve(path), text)
    }

    /** The tool calls and cards of a turn whose question has the stand-in model's `call` lines. */
    private class Turn(val toolCalls: List<ToolCallResponse>, val widgets: List<WidgetResponse>) {
        /**
         * single fails unless the tool completed exactly once in the turn; a null output reads as
         * "".
         */
        fun output(tool: String) = toolCalls.single { it.name == tool }.output.orEmpty()
    }

    private suspend fun ask(vararg calls: String): Turn {
        // agent = "demo" routes the question to the DemoAgent rather than the chat agent.
        val turn = manager.ask(ChatRequest("Demo it\n" + calls.joinToString("\n") { "call $it" }, agent = "demo"))
        val events = manager.follow(turn, 0).map { it.second }.toList().also { stack.until { manager.activeTurns == 0 } }
        // Only "tool_call_completed" events are kept, so each call appears once with its final
        // output and status.
        return Turn(events.filter { it.type == "tool_call_completed" }.mapNotNull { it.toolCall }, events.mapNotNull { it.widget })
    }

    /**
     * One scene with id "list" that goes to /orders and waits for the heading "Orders"; it is
     * reused in a draft and in a refused draft.
     */
    private val scene = """{"id": "list", "title": "The orders", "caption": "The orders show.", "steps": [{"action": "goto", "value": "/orders"}, {"action": "wait", "target": {"by": "role", "role": "heading", "name": "Orders"}}]}"""

    @Test
    fun `the demo agent finds what to demo, offers it and asks, in a hidden conversation`() = runBlocking {
        val answer = ask(
            "find_demo_candidates {}",
            "demo_runners {\"needed\": [\"dev\"]}",
            """show_demo_options {"options": [{"title": "See the orders", "why": "The list a clerk starts from.", "file": "src/App.jsx", "line": 4, "path": "/orders"}, {"title": "Add an order", "why": "The API behind the form.", "file": "server.js", "line": 3, "surface": "terminal"}]}""",
            """show_choices {"question": "Which app?", "options": ["The shop", "The API"]}""",
        )
        val found = answer.output("find_demo_candidates")
        // Each candidate line shows the path, the detected framework and file:line, for example
        // "/orders" from src/App.jsx:4.
        assertTrue("- /orders  (React Router, src/App.jsx:4)" in found, found)
        assertTrue("- POST /api/orders  (Express, server.js:3)" in found, found)
        assertTrue("The studio shows the app at http://localhost:5173" in found, found)
        val runners = answer.output("demo_runners")
        // dev is marked suggested because the call asked for it, stopped because nothing runs, and
        // it shows the studio's address.
        assertTrue("- dev: `npm run dev` in . (suggested, stopped, http://localhost:5173)" in runners, runners)
        // start:api is listed beside dev while the test script is left out.
        assertTrue("start:api" in runners && "you asked for dev" in runners && "test" !in runners, runners)
        // Widgets follow call order; find_demo_candidates adds no widget, so three calls give
        // three cards.
        assertEquals(listOf("demo_runners", "demo_options", "choices"), answer.widgets.map { it.component })
        // The two offered options reach the studio as suggestions in the order given.
        assertEquals(listOf("See the orders", "Add an order"), studio.suggestions.first.map { it["title"] })
        assertEquals(listOf("The shop", "The API"), answer.widgets.last().data["options"])
        // The demo turn must leave no conversation in the manager's list.
        assertEquals(emptyList<Any>(), manager.conversations())
    }

    @Test
    fun `a drafted demo is kept, read, reworded, recorded in Chrome and made from a recording`() = runBlocking {
        val drafted = ask("""show_demo_feature {"title": "See the orders", "start": "/orders", "file": "src/App.jsx", "line": 4, "scenes": [$scene]}""")
        val card = drafted.widgets.single()
        // The first drafted demo gets the id d1, which the later calls use.
        assertEquals("demo_feature" to "d1", card.component to card.data["demo"])
        // Records a script in the studio and returns the recording id placed into the
        // demo_from_recording call.
        val recording = studio.recorded(DemoScript("Checkout", scenes = listOf(DemoScene("pay", "Pay", "Paid.")), origin = "http://localhost:5173"))
        val answer = ask(
            "demo_scenes {\"demo\": \"d1\"}",
            """demo_write {"demo": "d1", "title": "Orders at a glance", "scenes": [{"id": "list", "caption": "Every order, newest first."}]}""",
            """show_record_in_chrome {"title": "Checkout", "path": "/cart", "checklist": ["Open the cart", "Press Pay"]}""",
            "demo_from_recording {\"recording\": \"$recording\"}",
        )
        assertTrue("- list: \"The orders\". Caption: The orders show." in answer.output("demo_scenes"))
        // Steps are listed under their scene, with a wait target shown as role and quoted name.
        assertTrue("    wait heading \"Orders\"" in answer.output("demo_scenes"))
        assertTrue("Demo d1 reworded: \"Orders at a glance\", 1 scene changed." in answer.output("demo_write"))
        // The rewording changes the stored script, not just the tool output.
        assertEquals("Every order, newest first.", studio.demo("d1").script!!.scenes.single().caption)
        assertTrue("Made demo d3 from the recording: \"Checkout\", 1 scenes." in answer.output("demo_from_recording"))
        val record = answer.widgets.single { it.component == "demo_record" }
        // The record card's address joins the studio origin with the given path /cart.
        assertEquals("http://localhost:5173/cart", record.data["address"])
    }

    @Test
    fun `harmless mistakes are refused with what to do next`() = runBlocking {
        // Each call is wrong in one way: an empty checklist, an unknown demo, scenes given as a
        // string, a foreign origin, no options, one choice and an unknown recording.
        val answer = ask(
            """show_record_in_chrome {"title": "Checkout", "checklist": []}""",
            "demo_scenes {\"demo\": \"nope\"}",
            "demo_write {\"demo\": \"d1\", \"scenes\": \"all of them\"}",
            """show_demo_feature {"title": "Orders", "origin": "http://localhost:9999", "scenes": [$scene]}""",
            "show_demo_options {\"options\": []}",
            "show_choices {\"question\": \"Which?\", \"options\": [\"One\"]}",
            "demo_from_recording {\"recording\": \"r9\"}",
        )
        // No call may succeed and no card may appear; each output must still say what to do next.
        assertTrue(answer.toolCalls.none { it.successful == true }, answer.toolCalls.toString())
        assertTrue(answer.widgets.isEmpty())
        mapOf(
            "show_record_in_chrome" to "Give a checklist", "demo_scenes" to "There is no demo nope.",
            "demo_write" to "not in the expected shape", "show_demo_feature" to "The studio shows the app at http://localhost:5173, not",
            "show_demo_options" to "Next: call find_demo_candidates", "show_choices" to "Give 2 to 6 options, not 1.",
            "demo_from_recording" to "There is no recording r9.",
        ).forEach { (tool, said) -> assertTrue(said in answer.output(tool), "$tool: ${answer.output(tool)}") }
    }

    @Test
    fun `the framework rules find pages, endpoints, screens and where the app runs`() {
        // The studio gets (path, content) pairs; truncated = false states the file list is
        // complete.
        val found = studio.candidates(
            listOf(
                "package.json" to """{"scripts": {"dev": "next dev -p 3001"}, "dependencies": {"next": "14"}}""",
                "pages/index.tsx" to "", "pages/orders/[id].tsx" to "", "pages/_app.tsx" to "", "pages/api/orders.ts" to "",
                "app/(shop)/cart/page.tsx" to "",
                "web/router.js" to "import { createRouter } from 'vue-router'\nconst routes = [{ path: '/about', component: About }]",
                "Api.java" to "@GetMapping(\"/users\")\n@PostMapping(value = \"/users\")",
                "app.py" to "@app.route('/login', methods=['POST'])\n@app.route('/')",
                "Routes.kt" to "routing {\n    get(\"/health\") {\n",
                "Nav.tsx" to "<Stack.Screen name=\"Home\" component={Home} />",
                "main.dart" to "GoRoute(path: '/settings', builder: b)",
                "server.js" to "app.listen(8080)",
            ),
            truncated = false,
        )
        // Candidates follow file order: pages/_app.tsx gives nothing, pages/api/orders.ts is a
        // terminal endpoint, the route group "(shop)" drops out of /cart, and Flask's plain route
        // reads as GET.
        assertEquals(
            listOf(
                "web / Next.js", "web /orders/[id] Next.js", "terminal /api/orders Next.js", "web /cart Next.js",
                "web /about Vue Router", "terminal GET /users Spring", "terminal POST /users Spring", "terminal POST /login Flask",
                "terminal GET / Flask", "terminal GET /health Ktor", "mobile Home React Navigation", "mobile /settings Flutter",
            ),
            found.candidates.map { listOfNotNull(it.surface, it.method, it.path, it.framework).joinToString(" ") },
        )
        // Origins come from "next dev -p 3001" and from app.listen(8080), in file order.
        assertEquals(listOf("http://localhost:3001", "http://localhost:8080"), found.origins.map { it.url })
        assertEquals(1, found.origins.first().line)
    }

    @Test
    fun `a script is checked against the studio's actions`() {
        val good = DemoScript("Orders", scenes = listOf(DemoScene("list", "List", "The orders show.", listOf(DemoStep("goto", value = "/orders")))))
        // A script with a title, one scene, a caption and a goto step passes with no problems.
        assertEquals(emptyList<String>(), studio.problems(good))
        val steps = listOf(
            DemoStep("dance"), DemoStep("click"), DemoStep("fill", DemoTarget("label", "Name")),
            DemoStep("wait"), DemoStep("click", DemoTarget("role", "Save")),
        )
        // The bad script has no title, a start without a leading slash, a duplicate uppercase
        // scene id, a scene with no caption and a second scene with no steps.
        val bad = DemoScript("", start = "orders", scenes = listOf(DemoScene("List", "List", "", steps), DemoScene("List", "Again", "x")))
        // Problems come script-wide first, then per scene (id, caption, steps), then each step
        // numbered from 1; the duplicate id is reported once while the id shape is reported for
        // both scenes.
        assertEquals(
            listOf(
                "The demo has no title.", "start \"orders\" is not a path such as /orders.", "Two scenes are called \"List\".",
                "Scene id \"List\" is not short lowercase (a-z, 0-9, -).", "Scene \"List\" has no caption.",
                "Scene id \"List\" is not short lowercase (a-z, 0-9, -).", "Scene \"List\" has no steps.",
                "In scene \"List\", step 1 (dance): no such action; the actions are goto, click, fill, select, check, hover, press, wait, run, expect.",
                "In scene \"List\", step 2 (click) needs a target.", "In scene \"List\", step 3 (fill) needs a value.",
                "In scene \"List\", step 4 (wait) needs a target or a value.",
                "In scene \"List\", step 5 (click): its target must be found by role/label/text/placeholder/title with a name (and a role for by=role).",
            ),
            studio.problems(bad),
        )
        // A script with a title but no scenes yields that one problem only.
        assertEquals(listOf("The demo has no scenes."), studio.problems(DemoScript("Empty")))
    }
}
