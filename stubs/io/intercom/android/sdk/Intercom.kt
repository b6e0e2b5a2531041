// Stand-in for the Intercom SDK's io.intercom.android.sdk.Intercom (no Intercom workspace or keys
// here). It talks to no service: the client keeps the registered user, the push token and the
// pushes handed to it, where they can be read.
package io.intercom.android.sdk

import android.app.Application
import io.intercom.android.sdk.identity.Registration

class Intercom private constructor(val apiKey: String, val appId: String) {
    /** The user registered since the last logout, or null. */
    @Volatile
    var registration: Registration? = null
        private set

    /** The push token last sent to Intercom. */
    @Volatile
    var pushToken: String? = null
        internal set

    private val pushes = mutableListOf<Map<String, String>>()

    /** The Intercom pushes handed over, in order. */
    val handledPushes: List<Map<String, String>>
        get() = synchronized(pushes) { pushes.toList() }

    internal fun addPush(message: Map<String, String>) {
        synchronized(pushes) { pushes.add(message) }
    }

    fun registerIdentifiedUser(registration: Registration) {
        this.registration = registration
    }

    fun logout() {
        registration = null
    }

    companion object {
        @Volatile
        private var client: Intercom? = null

        @JvmStatic
        fun initialize(application: Application, apiKey: String, appId: String) {
            client = Intercom(apiKey, appId)
        }

        @JvmStatic
        fun client(): Intercom = checkNotNull(client) { "Intercom.initialize() must be called before Intercom.client()" }
    }
}
