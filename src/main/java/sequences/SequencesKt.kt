/*
 * Wraps iterators and sequences so each can be iterated at most once.
 */
package sequences

fun <T> Iterator<T>.asSequence(): Sequence<T> {
    return Sequence { this }.constrainOnce()
}

fun <T> Sequence<T>.constrainOnce(): Sequence<T> = if (this is ConstrainedSequence<*>) this else ConstrainedSequence(this)
