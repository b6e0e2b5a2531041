// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (no Firebase services here).
package com.google.firebase.messaging

/** A push message: its [data] payload. */
class RemoteMessage(val data: Map<String, String>)
