package app.di

import dagger.Module
import dagger.Provides
import app.features.FeatureManager
import app.features.RemoteFeaturesProvider

@Module
class FeaturesModule(
        private val remoteFeaturesProvider: RemoteFeaturesProvider
) {

    private val featuresManager by lazy { FeatureManager(remoteFeaturesProvider) }

    @Provides
    fun provideFeaturesManager() : FeatureManager {
        // One FeatureManager for the app, so the listener App sets hears what the start fetches.
        return featuresManager
    }
}
