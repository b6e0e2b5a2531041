// Stand-in for Firebase's com.google.firebase.FirebaseApp (no Firebase project or services here).
package com.google.firebase

import android.app.ActivityThread
import android.content.Context

/** The default Firebase app: the running application, which the Firebase stand-ins keep data in. */
class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var default: FirebaseApp? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseApp {
            // Built on demand, whereas Firebase throws unless it was initialized first.
            val application = checkNotNull(ActivityThread.currentApplication()) {
                "Default FirebaseApp is not initialized in this process"
            }
            return default?.takeIf { it.applicationContext === application }
                ?: FirebaseApp(application).also { default = it }
        }
    }
}
