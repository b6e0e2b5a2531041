package sequences

import java.util.concurrent.atomic.AtomicReference

/**
 * Container for a [Sequence] which can only be consumed once.
 */
class ConstrainedSequence<T>(sequence: Sequence<T>) : Sequence<T> {

    private val sequence = AtomicReference<Sequence<T>?>(sequence)

    /**
     * getAndSet hands the wrapped sequence to exactly one caller, even across threads; every later
     * call throws.
     */
    override fun iterator(): Iterator<T> {
        return sequence.getAndSet(null)?.iterator()
            ?: throw IllegalStateException("This sequence can be consumed only once.")
    }
}
