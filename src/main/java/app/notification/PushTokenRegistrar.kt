package app.notification

import api.ApiV3
import api.getErrorDescription
import api.payload.PushNotificationRegisterDevicePayload
import api.payload.PushNotificationUnregisterDevicePayload
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonElement
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import logging.Logger

/**
 * Handles registering and unregistering the device's FCM registration token with the backend.
 *
 * @param apiv3 An instance of the API v3.
 */
class PushTokenRegistrar(private val apiv3: ApiV3) {

    /**
     * Collects the subscription of every backend call made by this registrar.
     */
    private val disposables = CompositeDisposable()

    /**
     * Retrieves FCM registration token then registers the device with the backend.
     */
    fun register(onComplete: ((Throwable?) -> Unit)?) {
        // The token arrives asynchronously, so registration starts in the completion listener.
        FirebaseMessaging.getInstance().token.addOnCompleteListener() { task ->
            this.onTokenFetchedForRegister(onComplete, task)
        }
    }

    /**
     * Registers FCM registration token with the backend.
     */
    fun registerToken(token: String, onComplete: ((Throwable?) -> Unit)?) {
        val payload = PushNotificationRegisterDevicePayload(token = token)

        // The network call runs on the io scheduler, and the callbacks run on the main thread.
        val disposable: Disposable = apiv3.registerPushToken(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { json -> this.onRegisterSucceeded(onComplete, json) },
                        { e -> this.onRegisterFailed(onComplete, e) })

        disposables.add(disposable)
    }

    /**
     * Retrieves FCM registration token then unregisters the device from the backend.
     */
    fun unregister(onComplete: ((Throwable?) -> Unit)?) {
        // Unregistering also waits for the current token before calling the backend.
        FirebaseMessaging.getInstance().token.addOnCompleteListener() { task ->
            this.onTokenFetchedForUnregister(onComplete, task)
        }
    }

    /**
     * Unregisters FCM registration token from the backend.
     */
    fun unregisterToken(token: String, onComplete: ((Throwable?) -> Unit)?) {
        val payload = PushNotificationUnregisterDevicePayload(token = token)

        val disposable: Disposable = apiv3.deletePushToken(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ json -> this.onUnregisterSucceeded(onComplete, json) },
                        { e -> this.onUnregisterFailed(onComplete, e) })

        disposables.add(disposable)
    }

    // Register Handler

    private fun onTokenFetchedForRegister(onComplete: ((Throwable?) -> Unit)?, task: Task<String>) {
        // A failed token fetch is only logged; nothing is sent and onComplete is not called.
        if (!task.isSuccessful) {
            Logger.error("Fetching FCM registration token failed: ${task.exception}")
            return
        }

        // Reached only after a successful fetch, so the result holds the token.
        val token = task.result
        this.registerToken(token, onComplete)
    }

    private fun onRegisterSucceeded(onComplete: ((Throwable?) -> Unit)?, json: JsonElement) {
        Logger.info("Push Notification Registration succeeded")
        // onComplete gets null when the backend call succeeded.
        onComplete?.invoke(null)
    }

    private fun onRegisterFailed(onComplete: ((Throwable?) -> Unit)?, e: Throwable) {
        Logger.error("Push Notification Registration failed: ${e.getErrorDescription()}")
        // The throwable is passed on so the caller sees why registration failed.
        onComplete?.invoke(e)
    }

    // Unregister Handler

    private fun onTokenFetchedForUnregister(onComplete: ((Throwable?) -> Unit)?, task: Task<String>) {
        // Same rule as registration: a failed fetch is logged and the callback stays silent.
        if (!task.isSuccessful) {
            Logger.error("Fetching FCM registration token failed: ${task.exception}")
            return
        }

        val token = task.result
        this.unregisterToken(token, onComplete)
    }

    private fun onUnregisterSucceeded(onComplete: ((Throwable?) -> Unit)?, json: JsonElement) {
        Logger.info("Push Notification Unregistration succeeded")
        // As with registration, null signals success to the caller.
        onComplete?.invoke(null)
    }

    private fun onUnregisterFailed(onComplete: ((Throwable?) -> Unit)?, e: Throwable) {
        Logger.error("Push Notification Unregistration failed: ${e.getErrorDescription()}")
        onComplete?.invoke(e)
    }
}
