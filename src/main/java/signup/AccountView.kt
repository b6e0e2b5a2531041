/*
 * Callback target that receives either the created account or the failure.
 */
package signup

import me.optimize.data.model.Account

interface AccountView {
    fun showError(e: Throwable)
    fun showAccount(account: Account)
}
