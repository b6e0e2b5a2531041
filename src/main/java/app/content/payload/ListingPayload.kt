/*
 * Pairs a list of items of any type T with an optional Meta that wraps a PaginationPayload.
 */
package app.content.payload

data class ListingPayload<T>(
    val data: List<T>,
    val meta: Meta?
) {
    data class Meta(
        val pagination: PaginationPayload
    )
}
