package app.di

import app.features.FeatureManager
import app.features.RemoteFeaturesProvider

class FeaturesModule(
        private val remoteFeaturesProvider: RemoteFeaturesProvider
) {
    fun provideFeaturesManager() : FeatureManager {
        // A new FeatureManager per call, all sharing the one provider given to the module.
        return FeatureManager(remoteFeaturesProvider)
    }
}
