/*
 * A Function that also reports its arity, the number of parameters it takes.
 */
package fd

/**
 * R is covariant, so a FunctionBase<String> can be used as a FunctionBase<Any>.
 */
interface FunctionBase<out R> : Function<R> {
  public val arity: Int
}
