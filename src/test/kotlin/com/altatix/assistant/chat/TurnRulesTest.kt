/*
 * Checks the rules applied to tool calls within a turn. EditsOff and SameRead decide whether a
 * call runs (Admit) or receives a ready Answer instead. The file also covers how ToolRegistry
 * handles duplicate names, how RepeatGuard counts identical calls, and how Citations marks source
 * markers and file:line references in answer text when no successful call backs them.
 */
package com.altatix.assistant.chat

import com.altatix.ai.agent.AdmissionDecision
import com.altatix.ai.agent.ToolAdmission
import com.altatix.ai.agent.ToolCall
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolRegistry
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.ToolSignature
import com.altatix.client.Json
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.ToolCallResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import tools.jackson.databind.JsonNode

class TurnRulesTest {
    /**
     * A minimal AiTool whose call returns its own name; writes marks it as an editing tool, which
     * is what EditsOff checks.
     */
    private class Tool(override val name: String, override val writes: Boolean = false) : AiTool {
        override val title = name
        override val description = name
        override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build()
        override suspend fun call(args: JsonNode, context: ToolContext) = ToolResult(name)
    }

    /**
     * One read-only tool and one writing tool, enough to tell the EditsOff cases apart.
     */
    private val registry = ToolRegistry(listOf(Tool("read_code"), Tool("edit_file", writes = true)))

    /**
     * Parses the JSON argument text and looks the tool up by name; the !! fails the test if the
     * name is not registered.
     */
    private suspend fun admit(admission: ToolAdmission, name: String, args: String = "{}") =
        admission.admit(ToolCall("c", name, Json.mapper.readTree(args)), registry.find(name)!!)

    @Test
    fun `edits off and same read admissions`() = runBlocking {
        // With editing off, the writing tool gets an Answer instead of running; the read-only tool
        // is admitted whether editing is on or off.
        assertTrue(admit(EditsOff(registry, canEdit = false), "edit_file") is AdmissionDecision.Answer)
        assertEquals(AdmissionDecision.Admit, admit(EditsOff(registry, canEdit = true), "edit_file"))
        assertEquals(AdmissionDecision.Admit, admit(EditsOff(registry, canEdit = false), "read_code"))
        // The stored signature's arguments contain extra spaces while the call's arguments are
        // compact, yet they match, so ToolSignature ignores JSON whitespace; the Answer cites the
        // earlier source S1.
        val same = SameRead(registry, mapOf(ToolSignature.of("read_code", "{ \"file\" : \"A.kt\" }") to "S1"))
        assertTrue("[S1]" in (admit(same, "read_code", "{\"file\":\"A.kt\"}") as AdmissionDecision.Answer).result.text)
        assertEquals(AdmissionDecision.Admit, admit(same, "read_code", "{\"file\":\"B.kt\"}"))
        // Two instances of the same tool class under one name collapse to one entry, while a
        // different class claiming the same name is rejected with IllegalArgumentException.
        assertEquals(1, ToolRegistry(listOf(Tool("a"), Tool("a"))).tools.size)
        assertThrows<IllegalArgumentException> { ToolRegistry(listOf(Tool("a"), object : AiTool by Tool("a") {})) }
        Unit
    }

    @Test
    fun `repeat guard reminds, then stops`() {
        val guard = RepeatGuard()
        // Calls 1, 3 and 4 are the same q:1 call apart from whitespace, and call 2 is q:2; the
        // fourth call is the third q:1, so it alone returns a reminder saying "3 times".
        val said = listOf("{\"q\":1}", "{\"q\": 2}", "{ \"q\": 1 }", "{\"q\":1}").map { guard.record("grep", it) }
        assertEquals(listOf(null, null, null), said.take(3))
        assertTrue("3 times" in said[3]!!)
        // Six more q:1 calls bring the count to nine and the guard is not yet exhausted; the tenth
        // identical call sets exhausted.
        repeat(6) { guard.record("grep", "{\"q\":1}") }
        assertTrue(!guard.exhausted)
        guard.record("grep", "{\"q\":1}")
        assertTrue(guard.exhausted)
    }

    @Test
    fun `unbacked citations are marked`() = runBlocking {
        // S1 comes from a successful call and S2 from a failed one, so only S1 counts as backed.
        val calls = listOf(
            ToolCallResponse("1", "read_code", "Reading", "{}", successful = true, sourceId = "S1"),
            ToolCallResponse("2", "grep", "Grep", "{}", successful = false, sourceId = "S2"),
        )
        val seen = listOf(CodeLocation("src/A.kt", 1, 9))
        val text = "Total [S1] at src/A.kt:3-4, not [S2] nor [S3]; see B.kt:2 and https://example.com:443."
        // S2 (failed call) and S3 (no call) are marked "(unverified)", S1 stands, and B.kt:2
        // stands because the last lambda accepts B.kt; the :443 in the URL is not taken as a file
        // citation.
        val checked = Citations.verify(text, calls, seen, null) { it == "B.kt" }
        assertEquals("Total [S1] at src/A.kt:3-4, not [S2] (unverified) nor [S3] (unverified); see B.kt:2 and https://example.com:443.", checked)
        // With a line checker that accepts only src/A.kt, B.kt:2 is marked even though the last
        // lambda accepts every file.
        val lines = Citations.verify("src/A.kt:3 and B.kt:2", calls, seen, { file, _, _ -> file == "src/A.kt" }) { true }
        assertEquals("src/A.kt:3 and B.kt:2 (unverified)", lines)
        // Only markers backed by a successful call are returned: S1, not S2 or S3.
        assertEquals(listOf("S1"), Citations.of(text, calls).map { it.marker })
    }
}
