package com.altatix.diagram.schema

/** Reads a database schema from the folder's SQL files, never from a database. */
interface DatabaseManager {
    /** The schema of the .sql files under [root] ("" = the whole folder), or null when there are none. */
    suspend fun diagram(root: String): SchemaDiagram?
}
