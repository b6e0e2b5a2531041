package app.di

import android.content.Context
import app.billing.BillingSubscription
import me.optimize.features.signup.MembershipPlan

class SubscriptionModule {

    fun provideSubscriptionManager(context: Context): BillingSubscription {
        // A new BillingSubscription per call, built with the full plan list from MembershipPlan.
        return BillingSubscription.Builder(context, MembershipPlan.Companion.plans()).build()
    }
}
