/*
 * Groups a title, URL and icon string, all required and non-null.
 */
package app.content.payload

data class Asset(
    val title: String,
    val url: String,
    val icon: String
)
