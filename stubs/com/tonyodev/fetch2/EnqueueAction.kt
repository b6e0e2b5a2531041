// Stand-in for Fetch2's com.tonyodev.fetch2.EnqueueAction (Fetch2 is not served here).
package com.tonyodev.fetch2

/** What enqueue does with a request whose id is already known; [value] is what Fetch stores. */
enum class EnqueueAction(val value: Int) {
    /**
     * Fetch2's other actions are absent.
     */
    REPLACE_EXISTING(0)
}
