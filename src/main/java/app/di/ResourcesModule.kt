package app.di

import android.content.Context
import app.sync.SyncManager

class ResourcesModule {

    fun provideResources(context: Context) : SyncManager {
        // A new SyncManager per call, each built from the given context.
        return SyncManager(context)
    }
}
