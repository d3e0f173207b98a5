package com.altatix.client.request

/** One cell of a query result: the [column] of [row] (0-based), and its value cut to [length] when long. */
data class ValueContextRequest(
    val connection: String,
    val engine: String,
    val sql: String,
    val column: String,
    val type: String,
    val row: Int,
    val table: String? = null,
    val value: String? = null,
    val length: Int? = null,
)
