/*
 * Runs the login request and passes its result to whichever LoginView is attached. The fragment
 * attaches itself, calls login, and on teardown detaches and disposes. Results that arrive while
 * no view is attached are dropped. All subscriptions go into one CompositeDisposable so a single
 * dispose cancels them.
 */
package app.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.account.AccountRepository
import app.mylist.MyListSyncManager
import app.tracking.AnalyticsTracker
import app.tracking.AnalyticsTracker.AnalyticsEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import api.getErrorDescription
import logging.Logger

class LoginViewModel(application: Application, private val userProvider: AccountRepository) :
    AndroidViewModel(
        application
    ) {
    private var view: LoginView? = null // strong reference

    private val disposables = CompositeDisposable()

    fun disposeSubscriptions() {
        disposables.dispose()
    }

    /**
     * The chain is: authenticate, then syncAll inside map, then a switch to the main thread.
     * Success therefore reaches the view only after syncAll returns. If syncAll throws, the error
     * callback runs instead. Both callbacks go through view?, so they do nothing after detachView.
     */
    fun login(username: String, password: String) {
        disposables.add(userProvider
            .authenticate(username, password)
            .map { account ->
                MyListSyncManager.sharedInstance.syncAll()
                account
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ account ->
                AnalyticsTracker.sharedInstance.track(AnalyticsEvent.Login)
                view?.onLoginSuccess(account)
            }, { error ->
                Logger.log("Unsuccessful log in: " + error.getErrorDescription())
                view?.showError(error)
            })
        )
    }

    fun detachView() {
        view = null
    }

    fun attachView(view: LoginView) {
        this.view = view
    }

    class LoginViewModelFactory(
        private val application: Application,
        private val userProvider: AccountRepository
    ) :
        ViewModelProvider.NewInstanceFactory() {
        /**
         * modelClass is ignored and a LoginViewModel is always returned, so this factory is only
         * valid when a LoginViewModel is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return LoginViewModel(application, userProvider) as T
        }
    }
}
