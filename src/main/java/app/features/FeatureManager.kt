package app.features

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import logging.Logger
import me.optimize.features.LocalFeatures
import me.optimize.features.RemoteFeatures

class FeatureManager(private val remoteFeaturesProvider: RemoteFeaturesProvider) {
    private var featuresListener: ((RemoteFeatures) -> Unit)? = null
    private var features: RemoteFeatures? = null
    private val disposables = CompositeDisposable()

    init {
        // Create the local features
        LocalFeatures()

        // Initialize the remote features when nothing is cached
        if (this.remoteFeaturesProvider.getCachedFeatures() == null) {
            // So the defaults are taken only when no usable features are cached on disk.
            features = RemoteFeatures.default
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
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> onFeaturesFetched(result) },
                { e -> onFetchError(e) }
            )
        disposables.add(subscription)
    }

    /**
     * Only one listener is kept: a new handler replaces the old one and is not told of earlier
     * results.
     */
    fun setFeaturesListener(handler: (RemoteFeatures) -> Unit) {
        featuresListener = handler
    }
}
