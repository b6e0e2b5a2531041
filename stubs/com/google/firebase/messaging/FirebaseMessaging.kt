// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (no Firebase project or
// Play services here). The registration token is made once per install and kept in the app's
// shared preferences, as are the topics subscribed to; no message ever arrives.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(context: Context) {
    private val preferences = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)

    /** This install's registration token. */
    val token: Task<String>
        get() = synchronized(this) {
            val token = preferences.getString(TOKEN, null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString(TOKEN, it).apply() }
            Tasks.forResult(token)
        }

    /**
     * Any string is stored, including ones FirebaseMessaging rejects as invalid topic names, and
     * the returned task has already succeeded.
     */
    fun subscribeToTopic(topic: String): Task<Void> = synchronized(this) {
        val topics = preferences.getStringSet(TOPICS, emptySet())!! + topic
        preferences.edit().putStringSet(TOPICS, topics).apply()
        Tasks.forResult(null)
    }

    companion object {
        private const val TOKEN = "token"
        private const val TOPICS = "topics"

        private var instance: FirebaseMessaging? = null
        private var instanceApp: FirebaseApp? = null

        /** The instance of the default [FirebaseApp]. */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseMessaging {
            val app = FirebaseApp.getInstance()
            if (app !== instanceApp) {
                instance = FirebaseMessaging(app.applicationContext)
                instanceApp = app
            }
            return instance!!
        }
    }
}
