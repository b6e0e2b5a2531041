/*
 * Carries an author's required first and last name, plus an optional image, tagline, bio, quote,
 * website link and four social links.
 */
package app.content.payload

data class AuthorPayloadFields(
    val firstName: String,
    val lastName: String,
    val authorImage: String?,
    val tagline: String?,
    val bio: String?,
    val authorQuote: String?,
    val websiteUrl: String?,
    val facebookUrl: String?,
    val twitterUrl: String?,
    val youtubeUrl: String?,
    val linkedinUrl: String?
)
