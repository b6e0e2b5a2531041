/*
 * Field set for a master class entry that links a video with optional member and non-member
 * assets, audio files, tags and legacy data.
 */
package app.content.payload

import com.google.gson.JsonElement

/**
 * Only subtitle, videoId, videoThumbnail and isFree are non-null; the three additional-asset lists
 * stay as raw Gson JsonElement values, and legacyPacks is untyped.
 */
data class MasterClassPayloadFields(
    val subtitle: String,
    val previewDescription: String?,
    val relatedAuthor: List<RelatedContentPayload>?,
    val videoId: String,
    val videoThumbnail: String,
    val nonMemberVideoId: String?,
    val videoChaptersFile: VideoChaptersFilePayload?,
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
    val class101AdditionalAsset1: List<JsonElement>?,
    val class101AdditionalAsset2: List<JsonElement>?,
    val class101AdditionalAsset3: List<JsonElement>?,
    val isFree: Boolean,
    val tags: List<TagPayload>?,
    val legacyId: String?,
    val legacyPacks:List<Any>?,
)
