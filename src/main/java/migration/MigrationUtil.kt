package migration

import androidx.room.driver.SupportSQLiteConnection
import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.SQLiteConnection

object MigrationUtil {
    /**
     * Runs the post-migration hook only for connections backed by a support database.
     */
    fun migrate(spec: AutoMigrationSpec, connection: SQLiteConnection) {
        // Only a SupportSQLiteConnection gives access to its database; other connections are ignored
        val androidConnection = connection as? SupportSQLiteConnection
        if (androidConnection != null) {
            spec.onPostMigrate(androidConnection.db)
        }
    }
}
