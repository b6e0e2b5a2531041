// Stand-in for Fetch2's com.tonyodev.fetch2.Download (Fetch2 is not served here).
package com.tonyodev.fetch2

/** A download's state when it was read; Fetch hands out a fresh one with each report. */
interface Download {
    /**
     * Only some of Fetch2's Download fields.
     */
    val id: Int
    val url: String
    val file: String
    val status: Status
    /** 0..100, or -1 while the total size is unknown. */
    val progress: Int
    /** Bytes in the file, -1 while unknown. */
    val total: Long
    val downloaded: Long
    val error: Error
}
