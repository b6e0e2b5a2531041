package app.content.payload

/**
 * The fields of an interview post that the Interview model keeps; the related notes are links.
 */
data class InterviewPayloadFields(
    val interviewee: String?,
    val previewDescription: String?,
    val videoId: String?,
    val videoThumbnail: String?,
    val relatedPhilosophersnotes: List<RelatedContentPayload>?
)
