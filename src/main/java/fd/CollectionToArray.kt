/*
 * Copies a collection's elements into an array following the Collection.toArray contracts. When
 * the collection changes during the copy, the iterator is trusted over the size read first, so the
 * result can be longer or shorter than that size.
 */
package fd

/**
 * Every empty collection gets this same shared instance.
 */
private val EMPTY = arrayOfNulls<Any>(0)

public fun toArray(collection: Collection<*>): Array<*> {
  val size = collection.size
  if (size == 0) return EMPTY

  val iterator = collection.iterator()
  // If the collection shrank after size was read, the iterator decides the length.
  if (!iterator.hasNext()) return EMPTY

  var i = 0
  var result = arrayOfNulls<Any>(size)
  while (true) {
    result[i++] = iterator.next()
    if (i >= result.size) {
      // An array that is exactly full when the iterator ends is returned without a copy.
      if (!iterator.hasNext()) return result
      // Grow by about half; give up once the maximum array size is reached
      var newSize = (i * 3 + 1) ushr 1
      // newSize <= i only when i * 3 + 1 has overflowed.
      if (newSize <= i) {
        // Example of growth: at i = 10 the array grows to (31 ushr 1) = 15 elements.
        if (i >= 2147483645) throw OutOfMemoryError()
        newSize = 2147483645
      }
      result = result.copyOf(newSize)
    } else if (!iterator.hasNext()) {
      // The iterator produced fewer elements than size, so the array is trimmed to i.
      return result.copyOf(i)
    }
  }
}

@Suppress("UNCHECKED_CAST")
public fun toArray(collection: Collection<*>, array: Array<Any?>?): Array<*> {
  // A null array throws NullPointerException before the collection is read.
  array!!
  val size = collection.size
  if (size == 0) {
    if (array.isNotEmpty()) {
      // As toArray(T[]) requires, null marks where the elements end in a reused array.
      array[0] = null
    }
    // The array passed in is itself returned, not a new one.
    return array
  }

  val iterator = collection.iterator()
  // Check if we're already at the end
  if (!iterator.hasNext()) {
    if (array.isNotEmpty()) {
      array[0] = null
    }
    return array
  }

  // A new array of the same component type is made only when array is too small.
  var result = if (size <= array.size) array
    else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>

  var i = 0
  while (true) {
    result[i++] = iterator.next()
    if (i >= result.size) {
      if (!iterator.hasNext()) return result
      // Grow by about half; give up once the maximum array size is reached
      var newSize = (i * 3 + 1) ushr 1
      if (newSize <= i) {
        if (i >= 2147483645) throw OutOfMemoryError()
        newSize = 2147483645
      }
      result = result.copyOf(newSize)
    } else if (!iterator.hasNext()) {
      if (result === array) {
        // i < result.size here, so this null terminator stays in range.
        result[i] = null
        return result
      }
      // Only a newly allocated or grown array reaches this line, and it is trimmed rather than
      // null-terminated.
      return result.copyOf(i)
    }
  }
}
