// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (no Firebase
// project or Play services here, so nothing calls it but its own callers).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Handles the app's push messages and registration tokens; override what the app needs. */
open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}
