/*
 * Exposes one account repository and one feed repository to dependent code.
 */
package base

import app.account.AccountRepository
import app.account.FeedRepository

interface AppDependencies {
    val userProvider: AccountRepository

    val feedRepository: FeedRepository
}
