// Stand-in for the hosted error-reporting service that App.onCreate starts with its API key:
// no such service or key exists here, so starting it only records that it was started.
package app.reporting

import android.content.Context

object ErrorReporter {
    var apiKey: String? = null
        private set

    fun init(context: Context, apiKey: String) {
        this.apiKey = apiKey
    }
}
