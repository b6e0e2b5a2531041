/*
 * Reacts to the app-wide lifecycle. On start it fetches remote features; on resume it refreshes
 * the logged-in user's account and syncs the my-list data; on pause it cancels a pending account
 * request. The single disposable field links refreshAccount and onActivityPause, so each refresh
 * replaces the previous subscription.
 */
package me.optimize

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.account.AccountRepository
import app.account.UserAccountEvent
import api.getErrorDescription
import app.billing.BillingSubscription
import app.features.FeatureManager
import logging.Logger
import app.mylist.MyListSyncManager
import eventbus.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import me.optimize.data.model.Account

class AppLifecycleListener(
    private val userProvider: AccountRepository,
    billingSubscription: BillingSubscription,
    private val myListSyncEngine: MyListSyncManager,
    private val featuresManager: FeatureManager
) :
    LifecycleObserver {
    private var disposable: Disposable? = null

    fun refreshAccount() {
        if (disposable != null) {
            disposable!!.dispose()
        }
        // Fetches on the io scheduler and delivers results on the main thread. There,
        // logAccountUpdate posts an Updated event, and failures are only logged.
        disposable = userProvider.fetchUserInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::logAccountUpdate, ::logUpdateError)
    }

    private fun logAccountUpdate(account: Account) {
        Logger.info("User " + account.id + " has been updated")
        EventBus.post(UserAccountEvent.Updated())
    }

    private fun logUpdateError(e: Throwable) {
        Logger.error("Update Account failed: " + e.getErrorDescription())
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onActivityPause() {
        if (disposable != null) {
            disposable!!.dispose()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onActivityResume() {
        // Logged-out users get neither an account refresh nor a list sync.
        if (!userProvider.isLoggedIn) {
            return
        }
        refreshAccount()
        myListSyncEngine.syncAll()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        // Runs on every return to the foreground, whether or not anyone is logged in.
        featuresManager.fetchFeatures()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
    }
}
