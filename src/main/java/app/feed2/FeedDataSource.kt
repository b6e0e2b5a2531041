package app.feed2

import me.optimize.data.model.PostType
import io.reactivex.Observable

interface FeedDataSource {
    fun observeChanged(): Observable<Boolean>
    val itemCount: Int
    /**
     * Valid positions run from 0 until itemCount; the result may be null.
     */
    fun getItem(position: Int): Any?
    fun getPostType(): PostType

    /**
     * Closes what the source holds open; its owner calls it when done with the source.
     */
    fun close() {}
}
