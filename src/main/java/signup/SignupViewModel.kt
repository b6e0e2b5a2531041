package signup

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.account.AccountRepository
import app.tracking.AnalyticsTracker
import api.getErrorDescription
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import logging.Logger
import me.optimize.data.model.Account
import app.model.AccountModel

open class SignupViewModel(application: Application, private val userProvider: AccountRepository) : AndroidViewModel(application) {

    /**
     * Nullable so results that arrive after detachView are dropped instead of reaching a gone
     * view.
     */
    private var view: AccountView? = null

    private val disposables = CompositeDisposable()

    fun attachView(view: AccountView) {
        this.view = view
    }

    fun detachView() {
        this.view = null
    }

    fun clear() {
        disposables.clear()
    }

    fun createAccount(accountModel: AccountModel, purchaseSKU: String, purchaseOrderId: String, purchaseToken: String) {
        // The request runs on io and results come back on the main thread, so the view may be
        // touched. Kept in disposables so clear() cancels pending requests.
        disposables.add(userProvider.createAccount(accountModel, purchaseSKU, purchaseOrderId, purchaseToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onAccountCreated(it) }, { onAccountError(it) }))
    }

    private fun onAccountCreated(account: Account) {
        AnalyticsTracker.sharedInstance.track(AnalyticsTracker.AnalyticsEvent.SignUp(true))
        view?.showAccount(account)
    }

    private fun onAccountError(e: Throwable) {
        // The failure is tracked and logged even when no view is attached.
        AnalyticsTracker.sharedInstance.track(AnalyticsTracker.AnalyticsEvent.SignUp(false))
        Logger.error("Create account failed: ${e.getErrorDescription()}")
        view?.showError(e)
    }

    class SignupViewModelFactory(private val application: Application, private val userProvider: AccountRepository) :
        ViewModelProvider.NewInstanceFactory() {
        /**
         * modelClass is ignored: every request yields a SignupViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SignupViewModel(application, userProvider) as T
        }
    }
}
