/*
 * Wraps the single file string behind a session's video chapters.
 */
package app.content.payload

data class VideoChaptersFilePayload(
    val file: String
)
