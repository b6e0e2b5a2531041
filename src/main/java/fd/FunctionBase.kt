package fd

/**
 * R is covariant, so a g_2<String> can be used as a g_2<Any>.
 */
interface g_2<out R> : Function<R> {
  public val arity: Int
}
