/*
 * Supplies a SyncManager built from the injected Context, with a new one per call.
 */
package app.di

import dagger.Module
import dagger.Provides
import android.content.Context
import app.sync.SyncManager

@Module
class ResourcesModule {

    @Provides
    fun provideSyncManager(context: Context) : SyncManager {
        return SyncManager(context)
    }
}
