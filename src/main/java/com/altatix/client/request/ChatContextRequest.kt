package com.altatix.client.request

/** What the editor pointed at when a question was asked. */
data class ChatContextRequest(
    val symbolId: String? = null,
    val file: String? = null,
    val line: Int? = null,
    val selection: String? = null,
    val selectionFrom: String? = null,
    val edits: Boolean = false,
    val review: ReviewContextRequest? = null,
    val mentions: List<MentionRequest> = emptyList(),
    val database: DatabaseContextRequest? = null,
    val terraform: TerraformContextRequest? = null,
    val value: ValueContextRequest? = null,
)

/** Something the user mentioned with '@': a file, a symbol, tables or a cloud resource. */
data class MentionRequest(
    val label: String? = null,
    val file: String? = null,
    val symbolId: String? = null,
    val tables: List<String> = emptyList(),
    val cloud: CloudMentionRequest? = null,
)

/** A cloud resource (or a whole service when [id] is null) of one connection. */
data class CloudMentionRequest(
    val service: String,
    val connection: String,
    val id: String? = null,
    val name: String? = null,
    val kind: String? = null,
    val state: String? = null,
    val region: String? = null,
)

/** The schema folder [root] open in the database view, and the selected [table]. */
data class DatabaseContextRequest(val root: String, val table: String? = null)

/** The Terraform resource [address] selected under [root]. */
data class TerraformContextRequest(
    val root: String,
    val address: String? = null,
    val file: String? = null,
    val line: Int? = null,
    val endLine: Int? = null,
)
