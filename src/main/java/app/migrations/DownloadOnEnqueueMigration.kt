/*
 * Room migration from 4 to 5 adding a non-null download-on-enqueue integer column to requests,
 * defaulting to 1.
 */
package app.migrations

import androidx.sqlite.db.SupportSQLiteDatabase

class DownloadOnEnqueueMigration : FetchMigration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE 'requests' ADD COLUMN '_download_on_enqueue' INTEGER NOT NULL DEFAULT 1")
    }
}
