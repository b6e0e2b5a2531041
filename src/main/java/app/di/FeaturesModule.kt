package app.di

import dagger.Module
import dagger.Provides
import app.features.FeatureManager
import app.features.RemoteFeaturesProvider

@Module
class FeaturesModule(
        private val remoteFeaturesProvider: RemoteFeaturesProvider
) {

    @Provides
    fun provideFeaturesManager() : FeatureManager {
        // A new FeatureManager per call, all sharing the one provider given to the module.
        return FeatureManager(remoteFeaturesProvider)
    }
}
