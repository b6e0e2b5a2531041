/*
 * Builds a BillingSubscription for the injected Context, passing the SKUs from
 * MembershipPlan.validSkus() to its builder; a new one is built on each call.
 */
package app.di

import dagger.Module
import dagger.Provides
import android.content.Context
import app.billing.BillingSubscription
import me.optimize.features.signup.MembershipPlan

@Module
class SubscriptionModule {

    @Provides
    fun provideSubscriptionManager(context: Context): BillingSubscription {
        return BillingSubscription.Builder(context, MembershipPlan.validSkus()).build()
    }
}
