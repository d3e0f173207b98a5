package com.altatix.assistant.chat

import com.altatix.ai.agent.AdmissionDecision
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
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import tools.jackson.databind.JsonNode

class TurnRulesTest {
    private class Tool(override val name: String, override val writes: Boolean = false, override val isSource: Boolean = !writes) : AiTool {
        override val title = name
        override val description = name
        override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build()
        override suspend fun call(args: JsonNode, context: ToolContext) = ToolResult(name)
    }

    private val registry = ToolRegistry(listOf(Tool("read_code"), Tool("edit_file", writes = true)))

    private fun call(name: String, args: String) = ToolCall("c", name, Json.mapper.readTree(args))

    @Test
    fun `edits off refuses writes, and a source read already made is answered from the earlier one`() = runBlocking {
        val edit = call("edit_file", "{}")
        assertTrue(EditsOff(registry, canEdit = false).admit(edit, registry.find("edit_file")!!) is AdmissionDecision.Answer)
        assertEquals(AdmissionDecision.Admit, EditsOff(registry, canEdit = true).admit(edit, registry.find("edit_file")!!))
        assertEquals(AdmissionDecision.Admit, EditsOff(registry, canEdit = false).admit(call("read_code", "{}"), registry.find("read_code")!!))

        val reads = mapOf(ToolSignature.of("read_code", "{ \"file\" : \"A.kt\" }") to "S1")
        val read = registry.find("read_code")!!
        val same = SameRead(registry, reads).admit(call("read_code", "{\"file\":\"A.kt\"}"), read)
        assertTrue((same as AdmissionDecision.Answer).result.text.contains("[S1]"))
        assertEquals(AdmissionDecision.Admit, SameRead(registry, reads).admit(call("read_code", "{\"file\":\"B.kt\"}"), read))
        assertEquals(AdmissionDecision.Admit, SameRead(registry, reads) { false }.admit(call("read_code", "{\"file\":\"A.kt\"}"), read))
        assertEquals(1, ToolRegistry(listOf(Tool("a"), Tool("a"))).tools.size)
        assertThrows<IllegalArgumentException> { ToolRegistry(listOf(Tool("a"), object : AiTool by Tool("a") {})) }
        Unit
    }

    @Test
    fun `the repeat guard reminds on the third same call and stops on the tenth`() {
        val guard = RepeatGuard()
        assertNull(guard.record("grep", "{\"q\":1}"))
        assertNull(guard.record("grep", "{\"q\": 2}"))
        assertNull(guard.record("grep", "{ \"q\": 1 }"))
        assertTrue(guard.record("grep", "{\"q\":1}")!!.contains("3 times"))
        repeat(6) { guard.record("grep", "{\"q\":1}") }
        assertTrue(!guard.exhausted)
        guard.record("grep", "{\"q\":1}")
        assertTrue(guard.exhausted)
    }

    @Test
    fun `citations of reads that did not happen are marked`() = runBlocking {
        val calls = listOf(
            ToolCallResponse(id = "1", name = "read_code", title = "Reading", input = "{}", successful = true, sourceId = "S1", locations = listOf(CodeLocation("src/A.kt", 1, 9))),
            ToolCallResponse(id = "2", name = "grep", title = "Grep", input = "{}", successful = false, sourceId = "S2"),
        )
        val seen = listOf(CodeLocation("src/A.kt", 1, 9))
        val text = "Total [S1] at src/A.kt:3-4, not [S2] nor [S3]; see B.kt:2 and https://example.com:443."
        val checked = Citations.verify(text, calls, seen, null) { it == "B.kt" }
        assertEquals("Total [S1] at src/A.kt:3-4, not [S2] (unverified) nor [S3] (unverified); see B.kt:2 and https://example.com:443.", checked)
        val lines = Citations.verify("src/A.kt:3 and B.kt:2", calls, seen, { file, _, _ -> file == "src/A.kt" }) { true }
        assertEquals("src/A.kt:3 and B.kt:2 (unverified)", lines)
        assertEquals(listOf("S1"), Citations.of(text, calls).map { it.marker })
    }
}
