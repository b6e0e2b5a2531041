/*
 * Persists per-media playback positions in Realm, keyed by media id. A null id or an unknown id
 * reads as 0. savePosition writes inside a transaction it leaves open, so a run of saves must end
 * with commitPending. delete commits any open transaction together with its removal. getPosition
 * rewinds the stored value by offsetMs, floored at zero.
 */
package playback

import app.storage.MediaRealmConfigHolder
import io.realm.Realm
import me.optimize.data.model.MediaPosition

class MediaPositionStore(
    private val realm: Realm = Realm.getInstance(MediaRealmConfigHolder.getConfig())
) {

    fun commitPending() {
        if (realm.isInTransaction) {
            realm.commitTransaction()
        }
    }

    fun getPosition(mediaId: String?): Long {
        if (mediaId == null) {
            return 0L
        }
        var position : Long = 0
        realm.where(MediaPosition::class.java).equalTo("mediaId", mediaId).findFirst()?.let {
            // With offsetMs at 3000, a stored 10000 reads back as 7000 and a stored 2000 as 0, so
            // playback resumes slightly before where it stopped.
            position = 0L.coerceAtLeast(it.positionMs - offsetMs)
        }
        return position
    }

    fun delete(mediaId: String?) {
        if (mediaId == null) {
            return
        }
        realm.where(MediaPosition::class.java).equalTo("mediaId", mediaId).findAll()?.let {
            if (!realm.isInTransaction) {
                realm.beginTransaction()
            }
            it.deleteAllFromRealm()
            commitPending()
        }
    }

    // Leaves the transaction open; commitPending() commits it.
    fun savePosition(mediaId: String?, positionMs: Long) {
        if (mediaId == null) {
            return
        }
        if (!realm.isInTransaction) {
            realm.beginTransaction()
        }
        var position = realm.where(MediaPosition::class.java).equalTo("mediaId", mediaId).findFirst()
        if (position == null) {
            position = realm.createObject<MediaPosition>(MediaPosition::class.java, mediaId)
        }
        position.positionMs = positionMs
    }

    private val offsetMs: Long = 3000
}
