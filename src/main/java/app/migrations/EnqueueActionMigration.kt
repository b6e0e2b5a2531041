/*
 * Room migration from 2 to 3 adding a non-null enqueue-action column to requests, filled for
 * existing rows with the REPLACE_EXISTING value.
 */
package app.migrations

import androidx.sqlite.db.SupportSQLiteDatabase
import com.tonyodev.fetch2.EnqueueAction

class EnqueueActionMigration : FetchMigration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE 'requests' ADD COLUMN '_enqueue_action' INTEGER NOT NULL DEFAULT ${EnqueueAction.REPLACE_EXISTING.value}")
    }
}
