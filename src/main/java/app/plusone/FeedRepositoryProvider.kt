/*
 * Hands out the feed repository as a plain function, reading App.appComponent afresh on every call
 * rather than caching it.
 */
package app.plusone

import app.account.FeedRepository
import base.Injector
import me.optimize.App

/**
 * Each invoke builds a new injector component before taking its feed repository.
 */
internal object FeedRepositoryProvider : () -> FeedRepository {
    override fun invoke(): FeedRepository {
        return Injector.builder().appComponent(App.appComponent).build().feedRepository
    }
}
