/*
 * Checks that Json.write and Json.mapper round-trip the objects stored in message columns: a chat
 * context with a nested review, tool calls with code locations, and widgets whose data map holds a
 * null and a list. The written text must be in the compact form, with no space between key and
 * value.
 */
package com.altatix.client

import com.altatix.client.request.ReviewContextRequest
import com.altatix.client.response.ChatContextResponse
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.ToolCallResponse
import com.altatix.client.response.WidgetResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import tools.jackson.core.type.TypeReference

class JsonTest {

    @Test
    fun `stored message columns read back as written, in the compact form the queries match`() {
        val context = ChatContextResponse(file = "a.kt", review = ReviewContextRequest("main", "HEAD"), agent = "demo")
        val written = Json.write(context)
        // The "agent":"demo" substring only matches when no whitespace follows the colon, and
        // review must be written as a nested object.
        assertTrue("\"agent\":\"demo\"" in written && "\"review\":{" in written, written)
        assertEquals(context, Json.mapper.readValue(written, ChatContextResponse::class.java))

        val calls = listOf(ToolCallResponse("1", "read_code", "Reading", "{}", successful = true, locations = listOf(CodeLocation("a.kt", 1, 9, "A.f"))))
        // The anonymous TypeReference keeps the element type, so the list reads back as
        // ToolCallResponse objects that compare equal.
        assertEquals(calls, Json.mapper.readValue(Json.write(calls), object : TypeReference<List<ToolCallResponse>>() {}))
        // A map entry whose value is null survives the round trip, and the list [1, 2] reads back
        // equal to the one written.
        val widgets = listOf(WidgetResponse("w", "code", "A.f", mapOf("note" to null, "lines" to listOf(1, 2))))
        assertEquals(widgets, Json.mapper.readValue(Json.write(widgets), object : TypeReference<List<WidgetResponse>>() {}))
    }
}
