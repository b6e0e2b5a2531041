/*
 * Classifies how content is presented, converts it to and from short lowercase codes and says
 * whether it can be downloaded. fromRawValue falls back to Webpage for null, empty or unknown
 * codes. recommendedTypeFromAsset picks the media type for each ContentType.
 */
package me.optimize.data.model

enum class MediaType {
    Video, Audio, PDF, PlainText, Webpage;

    val rawValue: String
        get() {
            return when (this) {
                Video -> "video"
                Audio -> "audio"
                PDF -> "pdf"
                PlainText -> "txt"
                Webpage -> "web"
            }
        }

    /**
     * Only Webpage is not downloadable, and because the when has no else branch, a new constant
     * will not compile until it is given a value here.
     */
    val isDownloadable: Boolean
        get() {
            return when (this) {
                Video, Audio, PDF, PlainText -> true
                Webpage -> false
            }
        }

    companion object {
        fun fromRawValue(value: String?): MediaType {
            return when (value) {
                // Matching is exact and case-sensitive, so for example "mp4", "PDF" and null all
                // give Webpage.
                null, "" -> Webpage
                Video.rawValue -> Video
                Audio.rawValue -> Audio
                PDF.rawValue -> PDF
                PlainText.rawValue -> PlainText
                else -> Webpage
            }
        }

        /**
         * This is a `when` expression with no else branch, so a new ContentType will not compile
         * until it is given a MediaType here.
         */
        fun recommendedTypeFromAsset(type: ContentType): MediaType {
            return when(type) {
                ContentType.Mp3, ContentType.Meditation, ContentType.Affirmations -> Audio
                ContentType.Watch -> Video
                ContentType.Poster, ContentType.ModuleOverview, ContentType.ReflectionWorksheet, ContentType.PracticeWorksheet, ContentType.Worksheet, ContentType.Read -> PDF
                ContentType.Transcript -> PlainText
                ContentType.Unknown -> Webpage
            }
        }
    }
}
