/*
 * Holds paging counters for a list result; empty() builds one with every counter set to zero.
 */
package app.content.payload

data class PaginationPayload(
    val total: Int,
    val count: Int,
    val per_page: Int,
    val current_page: Int,
    val total_pages: Int,
) {
    companion object {
        fun empty() : PaginationPayload {
            return PaginationPayload(
                0, 0, 0, 0, 0
            )
        }
    }
}
