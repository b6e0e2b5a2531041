/*
 * Holds an announcement's optional countdown start and end times and its text, each of which may
 * be null.
 */
package app.content.payload

import java.util.Date

data class AnnouncementPayloadFields(
    val countdownStartDateTime: Date?,
    val countdownEndDateTime: Date?,
    val announcementCopywriting: String?
)
