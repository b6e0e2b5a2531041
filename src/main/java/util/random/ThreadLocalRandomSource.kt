/*
 * Draws from a java.util.Random created lazily per thread, so threads never share one.
 */
package util.random

import java.util.Random

class ThreadLocalRandomSource : AbstractRandomSource() {
  private val implStorage = object : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
  }
  override fun getRandom(): Random = implStorage.get()
}
