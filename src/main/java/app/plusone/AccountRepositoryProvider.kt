/*
 * Hands out the account repository as a plain function. App.appComponent is read at each call, not
 * when this object loads.
 */
package app.plusone

import app.account.AccountRepository
import base.Injector
import me.optimize.App

/**
 * Each invoke builds a new injector component before taking its account repository.
 */
internal object AccountRepositoryProvider : () -> AccountRepository {
    override fun invoke(): AccountRepository {
        return Injector.builder().appComponent(App.appComponent).build().userProvider
    }
}
