/*
 * Declares a callable with three typed arguments that is invoked with call syntax.
 */
package app.function

interface TriFunction<P1, P2, P3, R> : Function<R> {

    operator fun invoke(p1: P1, p2: P2, p3:P3): R
}
