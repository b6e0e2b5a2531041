/*
 * Supplies an AccountRepository wired to the injected ApiV3 and Session, built new on each call.
 */
package app.di

import dagger.Module
import dagger.Provides
import api.ApiV3
import app.account.AccountRepository
import app.network2.Session

@Module
class UseCaseModule {

    @Provides
    fun provideAccountRepository(apiv3: ApiV3, session: Session) : AccountRepository {
        return AccountRepository(apiv3, session)
    }
}
