package playback

import app.storage.RealmConfigurations
import io.realm.Realm
import me.optimize.data.model.MediaPosition

/**
 * Writes stay in an open transaction on this realm until commitPending() runs.
 */
class MediaPositionStore(
    private val realm: Realm = Realm.Y1(RealmConfigurations.media)
) {

    fun commitPending() {
        if (realm.w1()) {
            realm.n0()
        }
    }

    fun getPosition(mediaId: String?): Long {
        if (mediaId == null) {
            return 0L
        }
        var position : Long = 0
        realm.e2(MediaPosition::class.java).i("mediaId", mediaId).m()?.let {
            // Resumes 3 s before the saved point, clamped at zero. For example, 10000 ms saved
            // gives 7000 and 2000 saved gives 0.
            position = 0L.coerceAtLeast(it.positionMs - offsetMs)
        }
        return position
    }

    fun delete(mediaId: String?) {
        if (mediaId == null) {
            return
        }
        realm.e2(MediaPosition::class.java).i("mediaId", mediaId).k()?.let {
            if (!realm.w1()) {
                realm.beginTransaction()
            }
            it.b()
            // Commits at once, which also commits any positions saved earlier but not yet
            // committed.
            commitPending()
        }
    }

    // Leaves the transaction open; commitPending() commits it.
    fun savePosition(mediaId: String?, positionMs: Long) {
        if (mediaId == null) {
            return
        }
        if (!realm.w1()) {
            realm.beginTransaction()
        }
        var position = realm.e2(MediaPosition::class.java).i("mediaId", mediaId).m()
        if (position == null) {
            position = realm.O1<MediaPosition>(MediaPosition::class.java, mediaId)
        }
        position.positionMs = positionMs
    }

    private val offsetMs: Long = 3000
}
