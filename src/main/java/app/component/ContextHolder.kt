package app.component

import android.content.Context

/**
 * Holds one Context and returns that same instance on every call.
 */
class ContextHolder(private val context: Context) {

    fun getContext(): Context {
        return context
    }

}
