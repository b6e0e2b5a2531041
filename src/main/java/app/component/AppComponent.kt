package app.component

import android.content.Context
import app.account.PreferencesStore
import app.di.FeaturesModule
import app.di.NetworkModule
import app.di.PreferencesModule
import app.di.ResourcesModule
import app.di.SessionModule
import app.di.SubscriptionModule
import api.ApiV3
import app.billing.BillingSubscription
import app.features.FeatureManager
import app.network2.Session
import app.sync.SyncManager
import dagger.Component

/**
 * Exposes app-wide dependencies; each getter's return type, not its name, tells what it supplies.
 */
@Component(modules = [ContextHolder::class, NetworkModule::class, ResourcesModule::class, PreferencesModule::class,
    SessionModule::class, SubscriptionModule::class, FeaturesModule::class])
interface AppComponent {
    val apiClient: Session
    val localStore: SyncManager
    val billingSubscription: BillingSubscription
    val schedule: PreferencesStore
    val cacheService: ApiV3
    val eventBus: FeatureManager
    val context: Context
}
