package com.altatix.diagram.schema

/** A schema read from the .sql files under [root]: its tables, foreign keys, migrations in order and files read. */
data class SchemaDiagram(
    val root: String,
    val tables: List<SchemaTable>,
    val edges: List<SchemaEdge>,
    val migrations: List<SchemaMigration>,
    val files: List<String>,
)

/** A table, declared at [file] lines [line]..[endLine]. */
data class SchemaTable(
    val name: String,
    val file: String,
    val line: Int,
    val endLine: Int,
    val columns: List<SchemaColumn>,
    val primaryKey: List<String>,
)

/** A column with its type as written; [file]:[line] is the statement that added it. */
data class SchemaColumn(val name: String, val type: String, val notNull: Boolean, val file: String, val line: Int)

/** A foreign key from [from]([columns]) to [to]([toColumns]), declared at [file]:[line]. */
data class SchemaEdge(
    val from: String,
    val columns: List<String>,
    val to: String,
    val toColumns: List<String>,
    val file: String,
    val line: Int,
)

/** One migration step (one SQL file, in order) and the tables it created or altered. */
data class SchemaMigration(val file: String, val created: List<String>, val altered: List<String>)

/** A folder holding SQL migrations or schema files, relative to the project root. */
data class SchemaRoot(val dir: String, val files: Int)
