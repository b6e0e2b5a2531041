/*
 * Identifies a tag by id and uid, with a display title and slug.
 */
package app.content.payload

data class TagPayload(
    val id: Int,
    val uid: String,
    val title: String,
    val slug: String
)
