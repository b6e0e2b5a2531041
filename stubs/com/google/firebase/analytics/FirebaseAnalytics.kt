// Stand-in for Firebase's com.google.firebase.analytics.FirebaseAnalytics (no Firebase project or
// services here). It sends nothing: it keeps the user id and every event it is given, in order,
// where they can be read.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import java.util.WeakHashMap

class FirebaseAnalytics private constructor() {
    /** An event as logged: its name and parameters. */
    data class LoggedEvent(val name: String, val params: Bundle?)

    private val events = mutableListOf<LoggedEvent>()

    val loggedEvents: List<LoggedEvent>
        get() = synchronized(events) { events.toList() }

    @Volatile
    var userId: String? = null
        private set

    fun setUserId(id: String?) {
        userId = id
    }

    /**
     * Names and parameters are kept unchecked, whereas Firebase Analytics discards events whose
     * names break its length or reserved-name rules.
     */
    fun logEvent(name: String, params: Bundle?) {
        synchronized(events) { events.add(LoggedEvent(name, params)) }
    }

    companion object {
        private val instances = WeakHashMap<Context, FirebaseAnalytics>()

        /** The instance of [context]'s application. */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = synchronized(instances) {
            instances.getOrPut(context.applicationContext) { FirebaseAnalytics() }
        }
    }
}
