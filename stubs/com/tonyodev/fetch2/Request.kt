// Stand-in for Fetch2's com.tonyodev.fetch2.Request (Fetch2 is not served here).
package com.tonyodev.fetch2

/**
 * A download of [url] into the file at path [file]. Its [id] is a hash of both, so the same url
 * and file always give the same id.
 */
open class Request(val url: String, val file: String) {
    val id: Int = url.hashCode() * 31 + file.hashCode()
}
