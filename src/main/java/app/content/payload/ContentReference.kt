/*
 * Plain holder of an id, title, reference, handle and list of item ids.
 */
package app.content.payload

class ContentReference(
    val id: Int,
    val title: String,
    val reference: String,
    val handle: String,
    val itemIds: List<String>
) {

}
