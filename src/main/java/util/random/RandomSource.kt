package util.random

import app.reflect.ReflectionLoader
import java.io.Serializable

abstract class RandomSource {

  abstract fun nextInt(bound: Int): Int
  abstract fun nextInt(): Int

  open fun nextInt(from: Int, until: Int): Int {
    checkRangeBounds(from, until)
    // The difference can overflow, e.g. from = -2,000,000,000 and until = 2,000,000,000 gives
    // -294,967,296.
    val range = until - from
    // A non-positive range means the difference overflowed, so draw until a value falls inside
    if (range <= 0 && range != Int.MIN_VALUE) {
      var value: Int
      do {
        value = nextInt()
      } while (value < from || value >= until)
      return value
    }
    val offset: Int
    // This test holds only for powers of two, e.g. 8 and -8 is 8, but 6 and -6 is 2.
    if (range and -range == range) {
      // Power-of-two range: the top bits are already uniform
      offset = nextInt(fastLog2(range))
    } else {
      // Reject samples from the incomplete last block to avoid modulo bias
      var bits: Int
      var remainder: Int
      do {
        // ushr 1 keeps the draw within 0..Int.MAX_VALUE, so the remainder is never negative.
        bits = nextInt() ushr 1
        remainder = bits % range
      } while (bits - remainder + (range - 1) < 0)
      offset = remainder
    }
    return from + offset
  }

  companion object Default : RandomSource(), Serializable {

    private val defaultSource = ReflectionLoader.implementations.defaultPlatformRandom()

    private object SerializedDefault : Serializable {
      private const val serialVersionUID = 0L
      private fun readResolve(): Any = Default
    }

    /**
     * Serialization writes a marker that reads back as Default, so no second instance appears.
     */
    private fun writeReplace(): Any = SerializedDefault

    override fun nextInt(bound: Int): Int = defaultSource.nextInt(bound)

    override fun nextInt(): Int = defaultSource.nextInt()

    override fun nextInt(from: Int, until: Int): Int = defaultSource.nextInt(from, until)
  }
}

/** The top bitCount bits of this value, or 0 when bitCount is 0. */
internal fun Int.takeUpperBits(bitCount: Int): Int =
  this.ushr(32 - bitCount) and (-bitCount).shr(31)

/** The position of the highest set bit, which is log2 of a power of two. */
internal fun fastLog2(value: Int): Int = 31 - Integer.numberOfLeadingZeros(value)

internal fun checkRangeBounds(from: Int, until: Int) =
  require(until > from) { "Random range is empty: [$from, $until)." }
