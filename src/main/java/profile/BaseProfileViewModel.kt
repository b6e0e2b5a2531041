package profile

import app.account.AccountRepository
import app.account.UserAccountEvent
import androidx.lifecycle.ViewModel
import eventbus.EventBus

open class BaseProfileViewModel(private var userProvider: AccountRepository) : ViewModel() {

    /**
     * Holds each update subscription so clear() can release them together.
     */
    private val disposables = tb.a_2()

    fun updateProfile(
        firstName: String, lastName: String, email: String, password: String
    ) {
        disposables.b(
            userProvider.updateUser(firstName, lastName, email, password)
                .Z(jc.a_2.a())
                .L(sb.a_2.c())
                .subscribe({ result: Boolean -> postUpdateEvents(result) },
                    { error: Throwable -> postUpdateError(error) })
        )
    }

    /**
     * The result value is not read; both events are posted whether the update returned true or
     * false.
     */
    private fun postUpdateEvents(result: Boolean) {
        EventBus.post(RequestCompleteEvent())
        EventBus.post(UserAccountEvent())
    }

    private fun postUpdateError(error: Throwable) {
        EventBus.post(ShowErrorEvent(error))
    }

    fun clear() {
        disposables.d()
    }
}
