/*
 * Builds a main-looper HandlerContext when the object loads and supplies a helper that creates
 * Handlers, async ones when asked and the platform allows it. Async handlers send messages that
 * sync barriers do not hold back. The helper tries the public factory on API 28+, then a hidden
 * constructor through reflection, and falls back to a plain Handler.
 */
package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor
import java.util.Objects

internal object MainDispatcherLoader {

    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * runCatching turns any failure while building the handler, reflection errors included, into
     * null instead of failing the object's initialization.
     */
    private val mainDispatcher: HandlerDispatcher? = runCatching {
        HandlerContext(createMainHandler(Looper.getMainLooper(), true))
    }.getOrNull()

    fun createMainHandler(looper: Looper, async: Boolean): Handler {
        /*
         * API 28+ exposes Handler.createAsync.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || !async) {
            return Handler(looper)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // createAsync is static, so it is invoked with a null receiver, and the result is
            // null-checked before the cast.
            val createAsync = Handler::class.java.getDeclaredMethod(
                "createAsync",
                Looper::class.java
            )
            return Objects.requireNonNull(
                createAsync.invoke(
                    null,
                    looper
                ),
                "null cannot be cast to non-null type android.os.Handler"
            ) as Handler
        }

        /*
         * Below API 28 the async constructor is hidden and is reached via reflection.
         */
        val type = Handler::class.java
        val constructor: Constructor<Handler>?
        try {
            // Looks up the hidden Handler(Looper, Callback, boolean) constructor; passing true as
            // the last argument makes the handler async, and the null callback leaves messages to
            // the default handling.
            constructor = type.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java, Boolean::class.javaPrimitiveType
            )
        } catch (t: NoSuchMethodException) {
            // A platform without that constructor gets a plain, non-async handler rather than an
            // exception.
            return Handler(looper)
        }
        return constructor!!.newInstance(
            looper, null, true
        )
    }
}
