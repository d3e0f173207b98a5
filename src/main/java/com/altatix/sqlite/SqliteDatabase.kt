package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * The app's SQLite database: one file under [folder]/<subdirectory>, its tables created from the
 * [schema]. Reads run side by side; writes run one at a time, each in one transaction.
 */
class SqliteDatabase(folder: Path, schema: Schema) {

    /** The tables of the database, at [version] (kept as the file's user_version). */
    data class Schema(val version: Int, val tables: List<Table>, val subdirectory: String)

    private val writing = ReentrantLock()

    private val database: Database = run {
        val dir = Files.createDirectories(folder.resolve(schema.subdirectory))
        Database.connect(
            url = "jdbc:sqlite:${dir.resolve("data.db")}?journal_mode=WAL&synchronous=NORMAL&busy_timeout=10000",
            driver = "org.sqlite.JDBC",
        )
    }

    init {
        write {
            SchemaUtils.create(*schema.tables.toTypedArray())
            exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.OTHER)
        }
    }

    /** Runs [block] in a read transaction. */
    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    /** Runs [block] in a write transaction, after every earlier write has ended. */
    fun <T> write(block: JdbcTransaction.() -> T): T = writing.withLock { transaction(database) { block() } }
}
