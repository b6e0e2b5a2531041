package app.di

import api.OptimizeAPIv3
import app.account.AccountRepository
import app.network2.Session

class UseCaseModule {

    fun provideUseCase(apiv3: OptimizeAPIv3, session: Session) : AccountRepository {
        // A new AccountRepository per call, sharing the given API and Session.
        return AccountRepository(apiv3, session)
    }
}
