/*
 * Base for a schema step from startVersion to endVersion; the connection overload forwards to the
 * database overload, and either one ends in NotImplementedError unless a subclass overrides it.
 */
package migration

import androidx.room.driver.SupportSQLiteConnection
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.db.SupportSQLiteDatabase

abstract class Migration(@JvmField val startVersion: Int, @JvmField val endVersion: Int) {

    open fun migrate(connection: SQLiteConnection) {
        // Only a SupportSQLiteConnection exposes a database, so any other connection fails unless
        // this overload is overridden.
        if (connection is SupportSQLiteConnection) {
            migrate(connection.db)
        } else {
            throw NotImplementedError(
                "Migration functionality with a provided SQLiteDriver requires " +
                        "overriding the migrate(SQLiteConnection) function."
            )
        }
    }

    open fun migrate(db: SupportSQLiteDatabase) {
        throw NotImplementedError(
            "Migration functionality with a SupportSQLiteDatabase (without a provided " +
                    "SQLiteDriver) requires overriding the migrate(SupportSQLiteDatabase) function."
        )
    }
}
