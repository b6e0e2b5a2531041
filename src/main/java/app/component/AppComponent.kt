package app.component

import android.content.Context
import app.account.PreferencesStore
import app.api.ApiV3
import app.billing.BillingSubscription
import app.features.FeatureManager
import app.network2.Session
import app.sync.SyncManager

/**
 * Exposes app-wide dependencies; each getter's return type, not its name, tells what it supplies.
 */
interface AppComponent {
    fun getApiClient(): Session
    fun getLocalStore(): SyncManager
    fun getBillingSubscription(): BillingSubscription
    fun getSchedule(): PreferencesStore
    fun getCacheService(): ApiV3
    fun getEventBus(): FeatureManager
    fun getContext(): Context
}
