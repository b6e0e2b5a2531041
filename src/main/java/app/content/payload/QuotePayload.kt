package app.content.payload

/**
 * relatedAuthor may be null; each entry embeds a full PostPayload with AuthorPayload fields.
 */
data class QuotePayload(
    val quote: String,
    val relatedAuthor: List<PostPayload<AuthorPayloadFields>>?,
    val quoteAuthor: String
) {
    // Printed under the payload's fields label rather than the class name.
    override fun toString(): String =
        "QuotePayloadFields(quote=$quote, relatedAuthor=$relatedAuthor, quoteAuthor=$quoteAuthor)"
}
