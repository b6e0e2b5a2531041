/*
 * Holds the id, uid and title of a referenced content entry.
 */
package app.content.payload

data class RelatedContentPayload(
    val id: Int,
    val uid: String,
    val title: String
)
