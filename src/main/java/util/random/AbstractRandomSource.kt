/*
 * Adapts a java.util.Random into a RandomSource, with subclasses supplying only which Random to
 * draw from.
 */
package util.random

import java.util.Random

abstract class AbstractRandomSource : RandomSource() {

  override fun nextInt(bound: Int): Int = getRandom().nextInt().takeUpperBits(bound)

  override fun nextInt(): Int = getRandom().nextInt()

  abstract fun getRandom(): Random
}
