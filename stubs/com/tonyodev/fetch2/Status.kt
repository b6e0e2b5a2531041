// Stand-in for Fetch2's com.tonyodev.fetch2.Status (Fetch2 is not served here).
package com.tonyodev.fetch2

/** A download's place in its lifecycle; [value] follows the order below. */
enum class Status(val value: Int) {
    NONE(0),
    QUEUED(1),
    DOWNLOADING(2),
    PAUSED(3),
    COMPLETED(4),
    CANCELLED(5),
    FAILED(6),
    REMOVED(7),
    DELETED(8),
    ADDED(9)
}
