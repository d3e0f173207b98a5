package com.altatix.assistant.tool

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

// Tool schemas for the parts of a demo.
object DemoSchemas {
    // How one element is found, as a person would find it.
    val target: JsonObjectSchema =
        JsonObjectSchema.builder()
            .description("An element found as a person sees it.")
            .addEnumProperty(
                "by",
                listOf("role", "label", "text", "placeholder", "title"),
                "How to find it: role (with role), a field's label, visible text, a placeholder or a title.",
            )
            .addStringProperty("role", "Only with by=role: the ARIA role, such as button, link, heading, textbox, tab, dialog.")
            .addStringProperty("name", "The accessible name or text exactly as the page shows it.")
            .addBooleanProperty("exact", "false to match part of the name. Default true.")
            .required("by", "name")
            .build()

    // One on-screen action.
    val step: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("action", "One of the surface's actions.")
            .addProperty("target", target)
            .addStringProperty("value", "A path, typed text, a key, a command or expected text, per action.")
            .required("action")
            .build()

    // The scene list, under the caller's own description.
    fun scenes(description: String): JsonArraySchema =
        JsonArraySchema.builder()
            .description(description)
            .items(
                JsonObjectSchema.builder()
                    .addStringProperty("id", "Short lowercase id: a-z, 0-9 and -.")
                    .addStringProperty("title", "What happens, in a few words.")
                    .addStringProperty("caption", "One sentence the viewer reads, using the labels and numbers on screen.")
                    .addProperty("steps", JsonArraySchema.builder().items(step).build())
                    .addProperty("focus", target)
                    .required("id", "title", "caption", "steps")
                    .build(),
            )
            .build()
}
