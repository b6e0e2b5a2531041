/*
 * Room migration from 1 to 2 adding a nullable tag text column to requests, null for existing
 * rows.
 */
package app.migrations

import androidx.sqlite.db.SupportSQLiteDatabase

class TagColumnMigration : FetchMigration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE 'requests' ADD COLUMN '_tag' TEXT NULL DEFAULT NULL")
    }
}
