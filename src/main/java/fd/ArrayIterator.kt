@file:JvmName("b_2")

package fd

private class a_2<out T>(private val o: Array<out T>) : Iterator<T> {
  private var n = 0

  override fun hasNext()
    = n < o.size

  override fun next(): T {
    try {
      return o[n++]
    } catch (e: ArrayIndexOutOfBoundsException) {
      // n++ ran before the access failed; undoing it leaves the position unchanged.
      n--
      throw NoSuchElementException(e.message)
    }
  }
}

public fun <T> a(array: Array<out T>): Iterator<T> = a_2(array)
