/*
 * Realm record holding a playback position in milliseconds, keyed by media id.
 */
package me.optimize.data.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class MediaPosition : RealmObject() {

    @PrimaryKey
    var mediaId: String = ""
    var positionMs: Long = 0

}
