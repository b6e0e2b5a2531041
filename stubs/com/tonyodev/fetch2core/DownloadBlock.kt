// Stand-in for Fetch2's com.tonyodev.fetch2core.DownloadBlock (Fetch2 is not served here).
package com.tonyodev.fetch2core

/**
 * A part of a download fetched on its own. The stand-in downloads each file in one piece and
 * reports no blocks; the app only passes them through its listener.
 */
interface DownloadBlock
