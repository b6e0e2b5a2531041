package sequences

/**
 * [Sequence] that applies a [transformer] to elements of a [sequence]
 */
class TransformingSequence<T, R>(private val sequence: Sequence<T>, private val transformer: (T) -> R) : Sequence<R> {
    /**
     * Each iterator() call starts a new pass over the source; transformer runs lazily, once per
     * next().
     */
    override fun iterator(): Iterator<R> = object : Iterator<R> {
        private val iterator = sequence.iterator()
        override fun hasNext() = iterator.hasNext()
        override fun next() = transformer(iterator.next())
    }
}
