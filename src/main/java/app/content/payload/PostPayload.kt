/*
 * Holds one content entry's common metadata, with the type-specific part carried generically in
 * fields.
 */
package app.content.payload

import java.util.Date

data class PostPayload<T>(
    val id: Int,
    val uid: String,
    val modified: Date,
    val title: String,
    val slug: String,
    val url: String?,
    val status: String?,
    val fields: T,
    val postDate: Date,
    val section: String,
    val type: String
)
