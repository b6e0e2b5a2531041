/*
 * Holds the id of one element; the data class compares by value.
 */
package api.payload

data class MyListAddItemPayload(
        val elementId: String)
