package app.io

import java.io.Reader
import java.io.StringWriter
import java.io.Writer

/**
 * Copies all characters from this reader to the given [out] writer.
 */
fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    // Long, so counts past Int.MAX_VALUE do not overflow.
    var charsCopied: Long = 0
    val buffer = CharArray(bufferSize)
    // A read of -1 ends the loop; bufferSize must be positive or read returns 0 forever.
    var chars = read(buffer)
    while (chars >= 0) {
        out.write(buffer, 0, chars)
        charsCopied += chars
        chars = read(buffer)
    }
    return charsCopied
}

/**
 * Reads this reader content as a String.
 */
fun Reader.readText(): String {
    val buffer = StringWriter()
    // The reader is left open; the caller closes it.
    copyTo(buffer)
    return buffer.toString()
}
