/*
 * Hands out the Session passed to the constructor, so each injection gets that same instance.
 */
package app.di

import dagger.Module
import dagger.Provides
import app.network2.Session

@Module
class SessionModule(
        private val session: Session
) {

    @Provides
    fun provideSession() : Session {
        return session
    }
}
