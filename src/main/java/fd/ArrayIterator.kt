/*
 * Walks an array with a single cursor from index 0 upward, and turns a read past the end into
 * NoSuchElementException without moving the cursor.
 */
package fd

private class ArrayIterator<out T>(private val array: Array<out T>) : Iterator<T> {
  private var index = 0

  override fun hasNext()
    = index < array.size

  override fun next(): T {
    try {
      return array[index++]
    } catch (e: ArrayIndexOutOfBoundsException) {
      // index++ ran before the access failed; undoing it leaves the position unchanged.
      index--
      throw NoSuchElementException(e.message)
    }
  }
}

public fun <T> iterator(array: Array<out T>): Iterator<T> = ArrayIterator(array)
