/*
 * Exposes a post's id and type through the Item interface by returning postId and postType.
 */
package me.optimize.data.model

data class SafePost(val postId: String, val postType: PostType) : Item {

    override val id: String
        get() = postId

    override val type: PostType
        get() = postType
}
