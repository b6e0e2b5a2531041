package app.di

import api.OptimizeAPIv3
import app.account.FeedRepository
import app.features.FeatureManager
import com.google.gson.Gson

class RepositoryModule {

    fun provideRepository(apiv3: OptimizeAPIv3, feauresManager: FeatureManager) : FeedRepository {
        // Gets a fresh default Gson, not the lenient one from NetworkModule.
        return FeedRepository(apiv3, Gson(), feauresManager)
    }
}
