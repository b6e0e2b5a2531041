/*
 * Profile screen view model plus a factory that supplies the account repository, since
 * ViewModelProvider's default factory needs a no-argument constructor.
 */
package profile

import app.account.AccountRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ProfileViewModel(userProvider: AccountRepository) : BaseProfileViewModel(userProvider) {

    class ProfileViewModelFactory(private val userProvider: AccountRepository) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ProfileViewModel(userProvider) as T
        }
    }

}
