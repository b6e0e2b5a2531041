/*
 * Callbacks through which LoginViewModel reports a login attempt's outcome.
 */
package app.auth

import me.optimize.data.model.Account

interface LoginView {
    fun showError(error: Throwable)

    fun onLoginSuccess(account: Account)
}
