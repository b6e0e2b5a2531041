// Stand-in for Fetch2's com.tonyodev.fetch2.FetchGroup and FetchGroupObserver (Fetch2 is not
// served here).
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Reason

/** The downloads that share a group. */
interface FetchGroup

/** Told when a group's downloads change: first for the group, then for the download concerned. */
interface FetchGroupObserver {
    fun onChanged(data: List<Download>, reason: Reason)
    fun onChanged(data: List<Download>, triggerDownload: Download, reason: Reason)
}
