package app.feed2

import me.optimize.data.model.PostType
import pb.k_2

interface FeedDataSource {
    fun observeChanged(): k_2<Boolean>
    fun getItemCount(): Int
    /**
     * Valid positions run from 0 until getItemCount(); the result may be null.
     */
    fun getItem(position: Int): Any?
    fun getPostType(): PostType
}
