package app.features

import app.logging.Logger
import me.optimize.features.LocalFeatures
import me.optimize.features.RemoteFeatures

class FeatureManager(private val remoteFeaturesProvider: RemoteFeaturesProvider) {
    private var featuresListener: ((RemoteFeatures) -> Unit)? = null
    private var features: RemoteFeatures? = null
    private val disposables = tb.a_2()

    init {
        // Create the local features
        LocalFeatures()

        // Initialize the remote features when nothing is cached
        if (this.remoteFeaturesProvider.getCachedFeatures() == null) {
            // So initialize runs only when no usable features are cached on disk.
            RemoteFeatures.initialize()
        }
    }

    private fun onFeaturesFetched(result: RemoteFeatures) {
        // Store the latest fetched features
        features = result

        // Notify the listener
        featuresListener?.invoke(result)
    }

    /**
     * Errors are only logged; features keeps its last fetched value.
     */
    private fun onFetchError(e: Throwable) {
        // TODO: Maybe there could be handles for different exceptions?
        Logger.log("Error occurred while fetching features: $e")
    }

    /**
     * Each call starts a new request; the provider cancels its previously stored call first.
     */
    fun fetchFeatures() {
        val subscription = remoteFeaturesProvider.observeFeatures()
            .Z(jc.a_2.a())
            .L(sb.a_2.c())
            .V(
                { result -> onFeaturesFetched(result) },
                { e -> onFetchError(e) }
            )
        disposables.b(subscription)
    }

    /**
     * Only one listener is kept: a new handler replaces the old one and is not told of earlier
     * results.
     */
    fun setFeaturesListener(handler: (RemoteFeatures) -> Unit) {
        featuresListener = handler
    }
}
