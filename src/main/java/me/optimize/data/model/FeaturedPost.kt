/*
 * Records a featured post's id, date and post type as a Realm object, keeping the type as a raw
 * string that is parsed into a PostType on each read.
 */
package me.optimize.data.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class FeaturedPost constructor(id: String = "",
                                    typeBackingStore: String = "",
                                    date: Date = Date()
) : Item, RealmObject() {

    @PrimaryKey
    override var id: String = id

    /**
     * An unrecognized or empty stored string makes every read of type throw
     * IllegalArgumentException.
     */
    override val type: PostType
        get() = PostType.fromString(typeBackingStore) ?: throw IllegalArgumentException("Type String $typeBackingStore is not supported in Generic content item")

    var date: Date = date

    /* *****************************************************************************
     *                               Backing Store
     * ****************************************************************************/

    var typeBackingStore: String = typeBackingStore

}
