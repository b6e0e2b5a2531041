/*
 * Holds the field set of one content payload as an immutable data class with no behavior of its
 * own. Only subtitle, videoId and videoThumbnail are non-null. Every other field may be null, and
 * the related-content and tag lists reuse RelatedContentPayload and TagPayload.
 */
package app.content.payload

/**
 * Equality and copy come from the data class, so instances compare list contents element by
 * element. The three class101 asset lists and legacyPacks are typed List<Any>.
 */
data class PlusOnePayloadFields(
    val subtitle: String,
    val previewDescription: String?,
    val copywriting: String?,
    val relatedAuthor: List<RelatedContentPayload>?,
    val relatedPhilosophersnote: List<RelatedContentPayload>?,
    val related101Class: List<RelatedContentPayload>?,
    val videoId: String,
    val videoThumbnail: String,
    val nonMemberVideoId: String?,
    val workbook: String?,
    val nonMemberWorkbook: String?,
    val poster: String?,
    val nonMemberPoster: String?,
    val transcript: String?,
    val mp3: String?,
    val meditationMp3: String?,
    val affirmationsMp3: String?,
    val briansNote: String?,
    val zipFile: String?,
    val class101AdditionalAsset1: List<Any>?,
    val class101AdditionalAsset2: List<Any>?,
    val class101AdditionalAsset3: List<Any>?,
    val isFree: Boolean?,
    val tags: List<TagPayload>?,
    val legacyId: String?,
    val legacyPacks: List<Any>?
)
