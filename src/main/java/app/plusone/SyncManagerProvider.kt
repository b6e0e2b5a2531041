/*
 * Supplies the sync manager as a plain function, reading App.appComponent on each call and
 * building nothing.
 */
package app.plusone

import app.sync.SyncManager
import me.optimize.App

/**
 * Each invoke returns whatever sync manager the App instance holds at that moment.
 */
internal object SyncManagerProvider : () -> SyncManager {
    override fun invoke(): SyncManager {
        return App.appComponent.syncManager
    }
}
