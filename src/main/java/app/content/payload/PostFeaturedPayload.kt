/*
 * Describes one featured post by id, section, uri and title, with an optional nested group of
 * image fields.
 */
package app.content.payload

data class PostFeaturedPayload(
    val id: Int,
    val section: String,
    val uri: String,
    val title: String,
    val fields: PostFeaturedFieldsPayload?
) {
    /**
     * Each image field may be null independently of the others.
     */
    data class PostFeaturedFieldsPayload(
        val videoThumbnail: String?,
        val authorImage: String?,
        val coverImage: String?
    )
}
