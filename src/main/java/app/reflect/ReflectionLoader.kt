/*
 * Picks one ThrowableSuppressor for the whole app when the object loads, creating the named class
 * reflectively through its no-argument constructor and otherwise falling back to the base class.
 */
package app.reflect

/**
 * Holds the platform's ThrowableSuppressor, loaded by name: SuppressedErrorHandler (which calls
 * Throwable.addSuppressed directly) when its class is present, the reflective base class otherwise.
 */
object ReflectionLoader {
    val implementations: ThrowableSuppressor = try {
        Class.forName("app.errors.SuppressedErrorHandler").getDeclaredConstructor().newInstance() as ThrowableSuppressor
    } catch (e: ClassNotFoundException) {
        ThrowableSuppressor()
    }
}
