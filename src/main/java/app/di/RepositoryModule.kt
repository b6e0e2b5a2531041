/*
 * Supplies a FeedRepository from the injected ApiV3 and FeatureManager, with a new Gson built on
 * each call.
 */
package app.di

import dagger.Module
import dagger.Provides
import api.ApiV3
import app.account.FeedRepository
import app.features.FeatureManager
import com.google.gson.Gson

@Module
class RepositoryModule {

    @Provides
    fun provideRepository(apiv3: ApiV3, featuresManager: FeatureManager) : FeedRepository {
        return FeedRepository(apiv3, Gson(), featuresManager)
    }
}
