/*
 * Room migration from version 6 to 7 that adds the auto-retry max-attempts and attempts columns to
 * requests, both non-null and 0 for existing rows.
 */
package app.migrations

import androidx.sqlite.db.SupportSQLiteDatabase

class AutoRetryMigration : FetchMigration(6, 7) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE 'requests' ADD COLUMN '_auto_retry_max_attempts' INTEGER NOT NULL DEFAULT '0'")
        database.execSQL("ALTER TABLE 'requests' ADD COLUMN '_auto_retry_attempts' INTEGER NOT NULL DEFAULT '0'")
    }
}
