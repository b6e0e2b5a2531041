// Stand-in for Fetch2's com.tonyodev.fetch2core.Reason (Fetch2 is not served here).
package com.tonyodev.fetch2core

/** Why a group's observers are told of a change. */
enum class Reason {
    /**
     * Fetch2's Reason has a value for each kind of download event; this enum keeps only this one.
     */
    DOWNLOAD_BLOCK_UPDATED
}
