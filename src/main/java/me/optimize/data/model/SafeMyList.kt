/*
 * Holds a MyList's post id, list handle, active flag and modified date; fromMyList fills each
 * field from the matching property.
 */
package me.optimize.data.model

import java.util.Date

data class SafeMyList(
    val postId: String,
    val listHandle: String,
    val isActive: Boolean,
    val modifiedDate: Date
) {
    companion object {
        fun fromMyList(myList: MyList): SafeMyList = SafeMyList(
            myList.postId,
            myList.listHandle,
            myList.isActive,
            myList.modifiedDate
        )
    }

    /**
     * Recomputed from isActive on every read.
     */
    val isNotActive get() = !isActive
}
