package app.migrations

import androidx.room.migration.Migration

/**
 * Base class for the download database migrations.
 */
abstract class FetchMigration(startVersion: Int, endVersion: Int)
    : Migration(startVersion, endVersion)
