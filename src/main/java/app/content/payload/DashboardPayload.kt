/*
 * Wraps the dashboard's daily wisdom as a list of PostFeaturedPayload entries.
 */
package app.content.payload

data class DashboardPayload(
    val dailyWisdom: List<PostFeaturedPayload>
)
