/*
 * Holds a big idea's required short title and subtitle, plus an optional quote, copy and list of
 * related quotes wrapped in PostPayload.
 */
package app.content.payload

data class BigIdeaPayloadFields(
    val shortTitle: String,
    val subtitle: String,
    val featuredQuote: String?,
    val copywriting: String?,
    val relatedQuotes: List<PostPayload<QuotePayload>>?
)
