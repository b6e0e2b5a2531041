/*
 * Thin pass-through to Timber with several aliases per level: debug and log both go to debug,
 * while error, e and logError go to error. Nothing is written until a tree is planted.
 */
package logging

import timber.log.Timber

/**
 * The app's logging facade over Timber: messages go to the trees planted at start-up.
 */
object Logger {

    /**
     * A destination for what the app logs; plant one with [plant].
     */
    abstract class Tree : Timber.Tree()

    fun plant(tree: Tree) = Timber.plant(tree)

    fun v(message: String) = Timber.v(message)

    fun debug(message: String) = Timber.d(message)

    fun log(message: String) = Timber.d(message)

    fun info(message: String) = Timber.i(message)

    fun warn(message: String) = Timber.w(message)

    fun error(message: String) = Timber.e(message)

    fun error(t: Throwable) = Timber.e(t)

    fun e(message: String) = Timber.e(message)

    /**
     * Accepts a null message and passes it to Timber unchanged.
     */
    fun logError(message: String?) = Timber.e(message)

    fun exception(t: Throwable) = Timber.e(t)
}
