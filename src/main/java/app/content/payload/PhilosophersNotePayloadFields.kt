/*
 * Holds the field set of one note payload as an immutable value, with related authors, quotes and
 * big ideas nested as PostPayload lists.
 */
package app.content.payload

import java.util.Date

/**
 * Non-null fields must be given at construction, while nullable ones, including related notes,
 * tags and packs, may be absent; page count and year are kept as strings with no parsing here.
 */
data class PhilosophersNotePayloadFields(
    val subtitle: String,
    val previewDescription: String?,

    val coverImage: String,
    val relatedAuthor: List<PostPayload<AuthorPayloadFields>>,
    val numberOfPages: String,
    val publisher: String,
    val yearPublished: String,
    val featuredQuote: String?,
    val copywriting: String?,
    val relatedQuotes: List<PostPayload<QuotePayload>>,
    val relatedBigIdeas: List<PostPayload<BigIdeaPayloadFields>>,

    val mp3: String?,
    val pdf: String?,
    val amazonUrl: String?,
    val podcastUrl: String?,
    val relatedPhilosophersnotes: List<RelatedContentPayload>?,
    val pntvPublishDate: Date?,
    val pntvVideoId: String?,
    val pntvThumbnail: String?,
    val isFree: Boolean,
    val tags: List<TagPayload>?,

    val legacyId: String,
    val legacyNoteId: String,
    val legacyPacks: List<Any>?
)
