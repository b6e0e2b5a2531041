// Stand-in for the hosted remote log that LoggingInterceptor sends request and response logs to:
// no such service exists here, so each line goes to the device log.
package remotelog

import android.util.Log

class RemoteLog private constructor() {
    fun log(message: String) {
        Log.i("RemoteLog", message)
    }

    companion object {
        private val instance = RemoteLog()

        fun getInstance(): RemoteLog = instance
    }
}
