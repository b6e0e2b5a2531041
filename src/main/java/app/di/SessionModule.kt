package app.di

import app.network2.Session

class SessionModule(
        private val session: Session
) {
    fun provideSession() : Session {
        // Always returns the instance passed in, so every consumer shares one Session.
        return session
    }
}
