/*
 * Supplies random numbers from the calling thread's ThreadLocalRandom, both as a Random and
 * through nextInt, with from inclusive and until exclusive.
 */
package util.random2

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import util.random.AbstractRandomSource

class ThreadLocalRandomSource : AbstractRandomSource() {
    override fun getRandom(): Random =
        ThreadLocalRandom.current()

    override fun nextInt(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }
}
