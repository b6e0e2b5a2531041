package app.tabs

/**
 * Listener interface that is used to update UI elements after retrieved data.
 */
interface Listener {
    fun onError(throwable: Throwable)
    fun onLoadStarted()
    fun onStart()
    fun onRequestComplete() {}
    fun onSearchLoaded() {}
}
