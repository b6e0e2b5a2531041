/*
 * Runs a profile update through the account repository and reports the outcome on the event bus.
 * Screens learn the result by observing events instead of getting a return value. Each request's
 * subscription stays in a shared composite until clear is called.
 */
package profile

import app.account.AccountRepository
import app.account.UserAccountEvent
import androidx.lifecycle.ViewModel
import eventbus.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

open class BaseProfileViewModel(private var userProvider: AccountRepository) : ViewModel() {

    private val disposables = CompositeDisposable()

    /**
     * The repository call runs on the io scheduler. Success or failure is delivered on the main
     * thread, so the posted events reach the UI thread.
     */
    fun updateProfile(
        firstName: String, lastName: String, email: String, password: String
    ) {
        disposables.add(
            userProvider.updateUser(firstName, lastName, email, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result: Boolean -> postUpdateEvents(result) },
                    { error: Throwable -> postUpdateError(error) })
        )
    }

    private fun postUpdateEvents(result: Boolean) {
        EventBus.post(RequestCompleteEvent())
        EventBus.post(UserAccountEvent.Updated())
    }

    private fun postUpdateError(error: Throwable) {
        EventBus.post(ShowErrorEvent(error))
    }

    /**
     * Disposes every pending update, so nothing is posted after the owner calls this. The
     * composite stays usable for later requests.
     */
    fun clear() {
        disposables.clear()
    }
}
