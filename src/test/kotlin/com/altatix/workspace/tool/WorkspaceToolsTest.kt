/*
 * Runs the workspace tools against a sample project built in a fresh temp folder, through the chat
 * agent's registry. The fields build that world in order: folder, workspace, project facts, then
 * the agent, whose memory sits in an SQLite database in the same folder. Each test calls `run` for
 * an answer it expects to succeed, or `refused` for one it expects turned down. It then checks the
 * text, locations, summary, next hint or widget that the tool produced. JUnit 5 makes a new
 * instance for each test method by default, so every test gets its own folder, which `clean`
 * deletes afterwards.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolStatus
import com.altatix.assistant.agent.ChatAgent
import com.altatix.assistant.chat.AppSchema
import com.altatix.assistant.memory.ChatMemory
import com.altatix.chatagent.ActiveSkills
import com.altatix.chatagent.ActiveTools
import com.altatix.chatagent.RegistryTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolRegistry
import com.altatix.chatagent.ToolResult
import com.altatix.client.Json
import com.altatix.client.response.CodeLocation
import com.altatix.sqlite.SqliteDatabase
import com.altatix.workspace.ProjectMapFacts
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.sampleProject
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Each read, file and show tool run as the turn loop runs it: from the chat agent's registry, with the turn's context. */
class WorkspaceToolsTest {
    /**
     * One folder holds both the project (under p) and the chat database (under data), so a single
     * delete in clean removes everything a test made.
     */
    private val dir = Files.createTempDirectory("h5-tools")
    private val workspace = WorkspaceManager(sampleProject(dir.resolve("p")))
    /**
     * The facts are computed once and handed to the agent twice (as map and inside reads), so both
     * of them work from the same snapshot.
     */
    private val facts = runBlocking { ProjectMapFacts.of(workspace) }
    private val agent = ChatAgent(
        workspace, ChatMemory(SqliteDatabase(dir.resolve("data"), AppSchema.schema)),
        map = { facts }, reads = ChatAgent.index(workspace, map = { facts }),
    )
    /**
     * Every registry tool in run and refused is bound to this one fixed context.
     */
    private val context = ToolContext("turn", "call", ActiveSkills(emptySet(), emptySet()), false, "conversation", ActiveTools(emptySet()))
    /**
     * A path relative to the project; tools take it as an argument and are expected to echo it
     * back in text and locations.
     */
    private val kt = "src/main/kotlin/app/UserService.kt"

    @AfterEach
    fun clean() {
        // File.deleteRecursively returns false instead of throwing when something can't be
        // removed, so a leftover folder does not fail the test.
        dir.toFile().deleteRecursively()
    }

    /**
     * Picks the first tool with that name (first throws if there is none) and feeds it the parsed
     * JSON arguments. A non-success status fails with the tool's own text as the message. The raw
     * result is then turned into a ToolResult for the checks. Passing tools lets a test swap in a
     * single tool built over a different source.
     */
    private fun run(name: String, args: String, tools: List<AgentTool> = RegistryTool.all(agent.tools, context)): ToolResult = runBlocking {
        val result = tools.first { it.name == name }.run(Json.mapper.readTree(args))
        assertEquals(ToolStatus.SUCCESS, result.status, result.text)
        ToolRegistry.of(result)
    }

    /**
     * A refusal must carry both the expected reason and a line starting with "Next: ", so every
     * refusal is checked for a suggested follow-up.
     */
    private fun refused(name: String, args: String, why: String, tools: List<AgentTool> = RegistryTool.all(agent.tools, context)) = runBlocking {
        val result = tools.first { it.name == name }.run(Json.mapper.readTree(args))
        assertEquals(ToolStatus.REFUSED, result.status, result.text)
        assertTrue(why in result.text && "\nNext: " in result.text, result.text)
    }

    @Test
    fun search_code() {
        val found = run("search_code", """{"query":"login password"}""")
        assertTrue("$kt:6-13 UserService.login · symbol_id=$kt#UserService.login@6" in found.text, found.text)
        assertTrue(CodeLocation(kt, 6, 13, "UserService.login") in found.locations)
        assertEquals("read_code the lines that matter before answering from them.", found.next)
        // Expects a refusal when the query gives the tool nothing it can search for.
        refused("search_code", """{"query":"how does it"}""", "has no word to search for")
    }

    @Test
    fun `find_symbol and outline_file`() {
        assertTrue("UserService.audit · $kt:15-15 · symbol_id=$kt#UserService.audit@15" in run("find_symbol", """{"name":"audit"}""").text)
        refused("find_symbol", """{"name":"nothingLikeIt"}""", "no symbol named nothingLikeIt")
        val outline = run("outline_file", """{"file":"$kt"}""")
        assertTrue("Its role: service." in outline.text && "- 6-13 UserService.login · symbol_id=$kt#UserService.login@6" in outline.text, outline.text)
        // A path climbing out with .. is refused rather than read.
        refused("outline_file", """{"file":"../secret.txt"}""", "outside the open folder")
    }

    @Test
    fun read_code() {
        val read = run("read_code", """{"file":"$kt","start_line":6,"end_line":8}""")
        assertTrue(read.text.startsWith("$kt:6-8:\n6 |     fun login(name: String, password: String): Boolean {") && read.text.endsWith("(10 more lines to line 18.)"), read.text)
        assertEquals(listOf(CodeLocation(kt, 6, 8)), read.locations)
        // Start after end is refused, and so is a span over 250 lines (1-400).
        refused("read_code", """{"file":"$kt","start_line":9,"end_line":3}""", "not a range")
        refused("read_code", """{"file":"$kt","start_line":1,"end_line":400}""", "at most 250")
    }

    @Test
    fun find_references() {
        // The symbol id here is a bare Class.method with no file prefix, and the single reference
        // is reported as a one-line location (12-12) tagged with its enclosing function.
        val refs = run("find_references", """{"symbol_id":"UserService.login"}""")
        assertTrue("src/main/java/app/UserController.java:12 in UserController.post" in refs.text, refs.text)
        assertEquals(listOf(CodeLocation("src/main/java/app/UserController.java", 12, 12, "UserController.post")), refs.locations)
        refused("find_references", """{"symbol_id":"Nobody.nothing"}""", "no function")
    }

    @Test
    fun list_files() {
        // The trailing slash is dropped in the heading, and the total of 3 is the sum of the
        // per-subfolder counts (1 + 2).
        assertEquals("src/main holds 3 files.\n- java/ (1)\n- kotlin/ (2)", run("list_files", """{"folder":"src/main/"}""").text)
        refused("list_files", """{"folder":"nowhere"}""", "No files under nowhere")
    }

    @Test
    fun describe_class() {
        val text = run("describe_class", """{"symbol_id":"UserService"}""").text
        assertTrue(text.startsWith("class UserService · $kt:3-16 · extends Service, Auditable\n- private val repo: UserRepository · line 3"), text)
        assertTrue("+ fun login(name: String, password: String): Boolean · line 6 · symbol_id=$kt#UserService.login@6" in text, text)
        refused("describe_class", """{"symbol_id":"Nope"}""", "no type")
    }

    @Test
    fun `describe_architecture and find_by_role`() {
        assertTrue("Languages: kotlin (2), java (1), python (1), javascript (1)." in run("describe_architecture", "{}").text)
        // A tool whose map source gives null checks the refusal for a project that has no map yet.
        refused("describe_architecture", "{}", "no map yet", listOf(DescribeArchitectureTool { null }))
        assertEquals("1 controller files:\n- src/main/java/app/UserController.java", run("find_by_role", """{"role":"controllers"}""").text)
        refused("find_by_role", """{"role":"wizard"}""", "No file has the role")
    }

    @Test
    fun `git_log and git_history`() {
        assertTrue(run("git_log", "{}").text.endsWith(" T: initial users"))
        // Points git at dir, the parent of the project folder, where the "not a git repository"
        // refusal is expected.
        refused("git_log", "{}", "not a git repository", listOf(GitLogTool { dir }))
        // The single commit added all 18 lines of the file and removed none.
        assertTrue(run("git_history", """{"file":"$kt"}""").text.endsWith(" T: initial users (+18 −0)"))
        refused("git_history", """{"file":"../../etc/passwd"}""", "outside the open folder")
    }

    @Test
    fun `glob, grep and read_file`() {
        assertEquals("2 files match **/*.kt", run("glob", """{"pattern":"**/*.kt"}""").summary)
        assertEquals(listOf(CodeLocation(kt, 6, 6)), run("grep", """{"pattern":"fun login"}""").locations)
        val read = run("read_file", """{"path":"$kt"}""")
        // The 18 lines fit on one page, so the result is page 1 of 1 and asking for page 3 is
        // refused.
        assertEquals("$kt, lines 1-18 of 18 (page 1 of 1)" to listOf(CodeLocation(kt, 1, 18)), read.summary to read.locations)
        refused("read_file", """{"path":"$kt","page":3}""", "page 3 is not one")
    }

    @Test
    fun `show_code and show_call_path`() {
        val code = run("show_code", """{"file":"$kt","start_line":6,"end_line":13,"title":"Login"}""").widget!!
        assertEquals("code" to "kotlin", code.component to code.data["language"])
        // show_code caps a span at 60 lines, lower than read_code's 250.
        refused("show_code", """{"file":"$kt","start_line":1,"end_line":80,"title":"All"}""", "at most 60")
        // Ids may mix names with the file:line form; "$kt:15" resolves to UserService.audit, and
        // three nodes give the two edges checked below.
        val path = run("show_call_path", """{"symbol_ids":["UserController.post","UserService.login","$kt:15"],"title":"Login"}""")
        assertTrue("UserController.post → UserService.login → UserService.audit" in path.text, path.text)
        assertEquals("call_path" to 2, path.widget!!.component to (path.widget.data["edges"] as List<*>).size)
        // The same functions in reverse order have no call link between them, so the path is
        // refused.
        refused("show_call_path", """{"symbol_ids":["UserService.audit","UserService.login"],"title":"Back"}""", "no link")
    }

    @Test
    fun `show_walkthrough, show_activity_diagram and show_trace`() {
        val walk = run("show_walkthrough", """{"symbol_id":"UserService.login","inputs":[{"name":"name","value":"ann"}]}""").widget!!
        assertEquals(listOf("walkthrough", 3), listOf(walk.component, walk.data["steps"]))
        // Inputs must name parameters of the function; pin is not one of them.
        refused("show_walkthrough", """{"symbol_id":"UserService.login","inputs":[{"name":"pin","value":"1"}]}""", "no parameter named pin")
        // The file:line form also resolves in a Python file, here to Report.total.
        assertEquals("Report.total", run("show_activity_diagram", """{"symbol_id":"tools/report.py:8"}""").widget!!.data["label"])
        refused("show_activity_diagram", """{"symbol_id":"Report.missing"}""", "no function")
        // A frame may carry a location after a space or be a bare symbol; both kinds are joined
        // into the arrow path.
        val trace = run("show_trace", """{"frames":["UserController.post src/main/java/app/UserController.java:12","UserService.login"],"source":"stack trace","title":"Failed login"}""")
        assertEquals("trace", trace.widget!!.component)
        assertTrue("UserController.post → UserService.login" in trace.text)
        // An empty list falls below the minimum of 1 frame.
        refused("show_trace", """{"frames":[],"source":"log","title":"x"}""", "frames needs 1 to 40")
    }
}
