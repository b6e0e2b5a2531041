/*
 * Describes a session's own fields: a required video id and thumbnail, an optional chapters file,
 * optional copy and mp3, extra assets and tags. Links to authors and other entries are kept as
 * lightweight RelatedContentPayload lists rather than full PostPayload objects, unlike
 * QuotePayload's relatedAuthor.
 */
package app.content.payload

import java.util.Date

/**
 * Every list is nullable, so an absent list stays distinct from an empty one; legacyId is required
 * while legacyDateTime may be null.
 */
data class SessionPayload(
    val subtitle: String,
    val previewDescription: String?,
    val relatedAuthor: List<RelatedContentPayload>?,
    val videoId: String,
    val videoThumbnail: String,
    val videoChaptersFile: VideoChaptersFilePayload?,
    val copywriting: String?,
    val mp3: String?,
    val additionalAssets: List<Asset>?,
    val related1S: List<RelatedContentPayload>?,
    val relatedPhilosophersnotes: List<RelatedContentPayload>?,
    val related101Classes: List<RelatedContentPayload>?,
    val isFree: Boolean,
    val tags: List<TagPayload>?,
    val legacyId: String,
    val legacyDateTime: Date?
) {
    // Printed under the payload's fields label rather than the class name.
    override fun toString(): String =
        "SessionPayloadFields(subtitle=$subtitle, previewDescription=$previewDescription" +
            ", relatedAuthor=$relatedAuthor, videoId=$videoId, videoThumbnail=$videoThumbnail" +
            ", videoChaptersFile=$videoChaptersFile, copywriting=$copywriting, mp3=$mp3" +
            ", additionalAssets=$additionalAssets, related1S=$related1S, relatedPhilosophersnotes=" +
            "$relatedPhilosophersnotes, related101Classes=$related101Classes, isFree=$isFree" +
            ", tags=$tags, legacyId=$legacyId, legacyDateTime=$legacyDateTime)"
}
