/*
 * Plain data holder for an announcement: title, subtitle, date and two URL strings.
 */
package me.optimize.data.model

import java.util.Date

data class Announcement(
    var id: Int,
    var title: String,
    var subtitle: String,
    var date: Date,
    var thumbnailURLString: String,
    var relatedURLString: String,
)
