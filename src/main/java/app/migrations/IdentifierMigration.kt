/*
 * Room migration from 3 to 4 adding a non-null integer identifier column to requests, defaulting
 * to 0.
 */
package app.migrations

import androidx.sqlite.db.SupportSQLiteDatabase

class IdentifierMigration : FetchMigration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE 'requests' ADD COLUMN '_identifier' INTEGER NOT NULL DEFAULT 0")
    }
}
