/*
 * Dagger module that provides the Context it was constructed with.
 */
package app.component

import dagger.Module
import dagger.Provides
import android.content.Context

@Module
class ContextHolder(private val context: Context) {

    @Provides
    fun getContext(): Context {
        return context
    }

}
