/*
 * Holds no state: the account repository is used only to construct it, and the nested factory
 * passes the fragment's repository into every instance it creates.
 */
package app.coach.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.account.AccountRepository

/*
 * Coach program view model
 */
class CoachProgramViewModel(userProvider: AccountRepository) : ViewModel() {

   class CoachProgramViewModelFactory(private val userProvider: AccountRepository)
            : ViewModelProvider.NewInstanceFactory() {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CoachProgramViewModel(userProvider) as T
        }
    }
}
