/*
 * Checks WorkspaceManager's index over sampleProject. It covers function and type spans in four
 * languages, call edges across files, references, function structure and class members. It also
 * checks how SymbolRef resolves each form of reference, the file tree, file and line reads, and
 * RunawayGuard's line cutting. Symbol ids have the form path#Owner.name@line, as in login. Each
 * test instance writes its own project into a fresh temp folder, and clean removes it.
 */
package com.altatix.workspace

import com.altatix.ai.session.RunawayGuard
import com.altatix.workspace.tool.SymbolRef
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A small committed project in four languages, beside folders the tree skips. */
fun sampleProject(folder: Path): Path {
    // trimIndent plus a trailing newline makes the asserted line numbers count from each file's
    // first line.
    fun write(path: String, text: String) = folder.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text.trimIndent() + "\n") }
    write("src/main/kotlin/app/UserService.kt", """
        package app

        class UserService(private val repo: UserRepository) : Service, Auditable {
            private val cache = mutableMapOf<String, String>()

            fun login(name: String, password: String): Boolean {
                val user = repo.find(name) ?: return false
                if (user.password != password) {
                    audit("failed ${'$'}name")
                    return false
                }
                return true
            }

            internal fun audit(text: String) = println(text)
        }

        fun helper(x: Int) = x + 1
    """)
    write("src/main/kotlin/app/UserRepository.kt", """
        package app

        interface UserRepository {
            fun find(name: String): User?
        }

        data class User(val name: String, val password: String)
    """)
    write("src/main/java/app/UserController.java", """
        package app;

        public class UserController extends Base implements Api, Closeable {
            private final UserService service;

            public UserController(UserService service) {
                this.service = service;
            }

            public boolean post(String name, String password) {
                // login("x") is no call
                return service.login(name, password);
            }
        }
    """)
    write("web/app.js", """
        export function start(port) {
          return listen(port);
        }

        const listen = (port) => {
          console.log("listen(" + port);
        };

        class Server {
          handle(req) {
            if (req) {
              return start(req.port);
            }
          }
        }
    """)
    write("tools/report.py", """
        class Report(Base):
            title = "r"

            def __init__(self, rows):
                self.rows = rows

            def total(self):
                return sum(r for r in self.rows)


        def main():
            print(Report([1]).total())
    """)
    // These two folders are left out of the tree, and README.md is listed but not indexed.
    write("node_modules/lib/index.js", "function hidden() {}")
    write("build/gen/Gen.kt", "fun generated() {}")
    write("README.md", "# Users\nLogin for users.")
    // A Git repository with one commit of every file written above.
    for (args in listOf(listOf("init", "-q"), listOf("add", "."), listOf("-c", "user.name=T", "-c", "user.email=t@x", "commit", "-q", "-m", "initial users"))) {
        ProcessBuilder(listOf("git") + args).directory(folder.toFile()).redirectErrorStream(true).start().waitFor()
    }
    return folder
}

class WorkspaceIndexTest {
    /**
     * Field initialisers run for each test instance, so every test builds its own project.
     */
    private val dir = Files.createTempDirectory("h5-index")
    private val workspace = WorkspaceManager(sampleProject(dir.resolve("p")))
    private val kt = "src/main/kotlin/app/UserService.kt"
    private val login = "$kt#UserService.login@6"

    @AfterEach
    fun clean() {
        dir.toFile().deleteRecursively()
    }

    /**
     * single fails unless exactly one function matches owner and label.
     */
    private fun fn(owner: String, label: String) = workspace.index.functions.single { it.owner == owner && it.label == label }

    @Test
    fun `lines, owners, kinds and supertypes in each language`() {
        // Top-level JavaScript and Python functions take the file's base name as owner: app and
        // report.
        val spans = workspace.index.functions.map { "${it.owner}.${it.label} ${it.startLine}-${it.endLine}" }.toSet()
        assertEquals(
            setOf(
                "UserService.login 6-13", "UserService.audit 15-15", "UserService.helper 18-18", "UserRepository.find 4-4",
                "UserController.UserController 6-8", "UserController.post 10-13",
                "app.start 1-3", "app.listen 5-7", "Server.handle 10-14",
                "Report.__init__ 4-5", "Report.total 7-8", "report.main 11-12",
            ),
            spans,
        )
        val types = workspace.index.types.associate { it.name to "${it.kind} ${it.startLine}-${it.endLine} ${it.supertypes}" }
        assertEquals("class 3-16 [Service, Auditable]", types["UserService"])
        assertEquals("interface 3-5 []", types["UserRepository"])
        assertEquals("class 3-14 [Base, Api, Closeable]", types["UserController"])
        assertEquals("class 1-8 [Base]", types["Report"])
        assertEquals("class 9-15 []", types["Server"])
    }

    @Test
    fun `calls link across files and references list the callers`() {
        // Each edge is confident "exact", and its label is the call text up to and including the
        // parenthesis.
        val edges = workspace.index.edges.map { e -> "${workspace.node(e.from)!!.label}>${workspace.node(e.to)!!.label}@${e.line} ${e.confidence} ${e.label}" }.toSet()
        assertEquals(
            setOf(
                "login>find@7 exact repo.find(", "login>audit@9 exact audit(", "post>login@12 exact service.login(",
                "start>listen@2 exact listen(", "handle>start@12 exact start(", "main>total@12 exact total(",
            ),
            edges,
        )
        assertEquals(listOf("src/main/kotlin/app/UserRepository.kt#UserRepository.find@4", "$kt#UserService.audit@15"), workspace.edges(login, outgoing = true).map { it.to }.sorted())
        val site = workspace.references(login)!!.sites.single()
        assertEquals("src/main/java/app/UserController.java:12 UserController.post return service.login(name, password);", "${site.file}:${site.line} ${site.caller} ${site.code}")
        assertEquals(listOf(site.callerId), workspace.edges(login, outgoing = false).map { it.from })
    }

    @Test
    fun `structure and class members`() = runBlocking {
        val structure = workspace.structure(login)!!
        assertEquals(listOf("name: String", "password: String"), structure.parameters.map { "${it.name}: ${it.type}" })
        // The blocks are the top-level steps of login's body: the val on 7, the if on 8-11 and the
        // return on 12.
        assertEquals(listOf("statement 7-7", "if 8-11", "return 12-12"), structure.blocks.map { "${it.kind} ${it.startLine}-${it.endLine}" })
        assertEquals(listOf("rows"), workspace.structure(fn("Report", "__init__").id)!!.parameters.map { it.name })
        assertEquals(listOf("name", "password"), workspace.structure(fn("UserController", "post").id)!!.parameters.map { it.name })
        val members = workspace.classInfo("$kt#UserService@3")!!.members.map { "${it.visibility} ${it.kind} ${it.name} ${it.line}" }
        assertEquals(listOf("- field repo 3", "- field cache 4", "+ function login 6", "~ function audit 15"), members)
        val py = workspace.classInfo(workspace.index.types.single { it.name == "Report" }.id)!!.members.map { "${it.kind} ${it.name}" }
        assertEquals(listOf("field title", "function __init__", "function total"), py)
    }

    @Test
    fun `symbol references in each form`() {
        // Every form resolves to login: the exact id, a wrong @99, a line inside the body, a ./
        // path at the declaration line, Owner.name, the bare name and a backquoted call form.
        for (ref in listOf(login, "$kt#UserService.login@99", "$kt:9", "./$kt:6", "UserService.login", "login", "`UserService.login()`")) {
            assertEquals(login, SymbolRef.id(workspace, ref, methodsOnly = true), ref)
        }
        assertEquals("$kt#UserService@3", SymbolRef.id(workspace, "UserService", methodsOnly = false))
        assertEquals("$kt#UserService@3", SymbolRef.id(workspace, "$kt:4", methodsOnly = false))
        assertNull(SymbolRef.id(workspace, "UserService", methodsOnly = true))
        assertNull(SymbolRef.id(workspace, "Nobody.login", methodsOnly = true))
        assertNull(SymbolRef.id(workspace, "$kt:2", methodsOnly = true))
    }

    @Test
    fun `tree, file and lines`() = runBlocking {
        val tree = workspace.tree()
        assertTrue("web/app.js" in tree.files && "README.md" in tree.files)
        assertTrue(tree.files.none { it.startsWith("node_modules/") || it.startsWith("build/") || it.startsWith(".git/") })
        assertThrows(WorkspaceException::class.java) { runBlocking { workspace.file("../outside.txt") } }
        assertThrows(WorkspaceException::class.java) { runBlocking { workspace.file("missing.kt") } }
        // The range 17-40 is clipped to the file's last line, 18.
        val span = workspace.lines(kt, 17, 40)!!
        assertEquals("17-18 kotlin fun helper(x: Int) = x + 1", "${span.startLine}-${span.endLine} ${span.language} ${span.text.trim()}")
        assertTrue(workspace.isIndexed(kt) && !workspace.isIndexed("README.md"))
        // 5 matches the indexed source files; README.md is listed in the tree but not indexed.
        assertEquals(5, workspace.status().files)
        assertTrue(workspace.status().snapshot!!.isNotEmpty())
    }

    @Test
    fun `RunawayGuard cuts at a whole line`() {
        val text = (1..10).joinToString("\n") { "line $it" }
        assertEquals(text, RunawayGuard.lines(text, 1000, "Read more."))
        val cut = RunawayGuard.lines(text, 20, "Read more.")
        assertTrue(cut.startsWith("line 1\nline 2\nline 3\n…") && cut.endsWith("7 more lines (49 characters) left out. Read more."), cut)
    }
}
