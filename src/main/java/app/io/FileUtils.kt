/*
 * Splits a file name at its last dot into extension and base.
 */
package app.io

import java.io.File

fun File.extension(): String {
    return name.substringAfterLast('.', "")
}

fun File.nameWithoutExtension(): String {
    return name.substringBeforeLast(".")
}
