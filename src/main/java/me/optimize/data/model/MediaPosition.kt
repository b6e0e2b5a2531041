package me.optimize.data.model

import io.realm.RealmObject

open class MediaPosition : RealmObject() {

    var mediaId: String = ""
    /**
     * Milliseconds; stays 0 until a position is saved.
     */
    var positionMs: Long = 0

}
