/*
 * Attaches one Throwable to another as suppressed by calling Throwable.addSuppressed through
 * reflection, and does nothing when no such method is found. It also supplies a default random
 * source. Both methods are open so subclasses can replace them.
 */
package app.reflect

import util.random.RandomSource
import util.random.ThreadLocalRandomSource
import java.lang.reflect.Method

open class ThrowableSuppressor {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // The lookup object is initialized on first access, so the method search runs at most
        // once.
        val method = SuppressedLookup.addSuppressedMethod ?: return
        // Exceptions thrown by addSuppressed itself arrive wrapped in InvocationTargetException.
        method.invoke(cause, exception)
    }

    /**
     * Creates a new instance on each call.
     */
    open fun defaultPlatformRandom(): RandomSource = ThreadLocalRandomSource()

    // Methods resolved once by reflection; null where Throwable does not declare them.
    private object SuppressedLookup {
        val addSuppressedMethod: Method? = Throwable::class.java.methods
            .firstOrNull {
                it.name == "addSuppressed"
                        && it.parameterTypes.singleOrNull() == Throwable::class.java
            }

        val suppressedMethod: Method? = Throwable::class.java.methods
            .firstOrNull { it.name == "getSuppressed" }
    }
}
