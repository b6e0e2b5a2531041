/*
 * Declares the Dagger component that builds the app-wide objects from seven modules and exposes
 * each one as a property, so callers read everything from one graph.
 */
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
 * Exposes app-wide dependencies.
 */
@Component(modules = [ContextHolder::class, NetworkModule::class, ResourcesModule::class, PreferencesModule::class,
    SessionModule::class, SubscriptionModule::class, FeaturesModule::class])
interface AppComponent {
    val session: Session
    val syncManager: SyncManager
    val billingSubscription: BillingSubscription
    val preferences: PreferencesStore
    val apiV3: ApiV3
    val featureManager: FeatureManager
    /**
     * Supplied by ContextHolder, whose instance has to be passed in when the component is built.
     */
    val context: Context
}
