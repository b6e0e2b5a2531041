/*
 * Room migration from 5 to 6 adding a non-null extras text column to requests, defaulting to '{}'.
 */
package app.migrations

import androidx.sqlite.db.SupportSQLiteDatabase

class ExtrasColumnMigration : FetchMigration(5, 6) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE 'requests' ADD COLUMN '_extras' TEXT NOT NULL DEFAULT '{}'")
    }
}
