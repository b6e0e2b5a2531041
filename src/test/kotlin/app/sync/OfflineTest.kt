/*
 * Drives offline sync end to end against BackendServer. PostActivity's sync button downloads post
 * 103's video and two audio files into SyncManager's downloads directory, and the progress lands
 * on the Realm PlusOne row. MainActivity's offline tab then lists the post until a swipe, or a
 * second tap confirmed in a dialog, deletes the files. A failed download is recorded as Error with
 * progress -1. SyncViewModel's progress stream is checked for how many updates one step emits. The
 * helpers read the post anew on each call, so every check sees the latest write.
 */
package app.sync

import android.content.DialogInterface
import android.content.Intent
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.feed3.FeedAdapter
import app.feed3.FeedViewState.ProgressUpdate
import app.feed3.SyncViewModel
import base.Injector
import io.realm.RealmModel
import io.realm.Realm
import me.optimize.App
import me.optimize.AppTest
import me.optimize.R
import me.optimize.data.model.AudioInfo
import me.optimize.data.model.DownloadStatus
import me.optimize.data.model.Interview
import me.optimize.data.model.PlusOne
import me.optimize.idle
import me.optimize.post.PostActivity
import me.optimize.signIn
import me.optimize.ui.activities.MainActivity
import me.optimize.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Syncing a post's media for offline use, following it, listing it and deleting it. */
@RunWith(RobolectricTestRunner::class)
class OfflineTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication() as App

    /** Post 103 (+1) on its own screen, as a card's tap opens it, once it has loaded. */
    private fun openPost() = Robolectric.buildActivity(PostActivity::class.java,
        Intent(app, PostActivity::class.java).putExtra("post_id", "103").putExtra("post_type", "plus-one")).setup().also {
        // The screen counts as loaded once the sync button has a click listener, and the tests
        // click it right after.
        waitFor { it.get().findViewById<View>(R.id.sync_button).hasOnClickListeners() }
    }

    /**
     * The row is read again on each call, so polling in waitFor sees progress written by the
     * download work; !! fails the test if post 103 is missing.
     */
    private fun post() = Realm.getDefaultInstance().where(PlusOne::class.java).equalTo("id", "103").findFirst()!!

    /**
     * Only non-empty files are named, and the names are sorted so they compare in a fixed order; a
     * zero-length file counts as absent.
     */
    private fun files() = SyncManager.getDownloadsDirectory(app).listFiles()!!.filter { it.length() > 0 }.map { it.name }.sorted()

    /**
     * Presses the positive button of the newest dialog, which must be showing, then runs the
     * looper so the deletion it starts gets under way.
     */
    private fun confirmDeletion() {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun syncedPostIsOnDiskListedOfflineAndSwipedAway() {
        signIn()
        val screen = openPost()
        screen.get().findViewById<View>(R.id.sync_button).performClick()
        waitFor { post().downloadProgress == 100 }
        assertEquals(listOf("audio_103_plus_one", "audio_103_plus_one_meditation", "video_103_plus_one"), files())
        // The post's total reaches 100 first, and then each of the three media records also reads
        // 100.
        assertEquals(listOf(100, 100, 100), post().run { listOf(videoInfo, audioInfo, meditationAudioInfo) }.map { it!!.downloadProgress })
        waitFor { screen.get().findViewById<TextView>(R.id.sync_button).text == "Synced" }

        // Leaving the post with nothing left to download closes Fetch; the next use opens another.
        val fetch = app.getFetch()
        // The instance captured above must be the one that closes; later getFetch() calls are
        // compared against it.
        screen.pause().stop().destroy()
        waitFor { fetch.isClosed }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_offline).performClick()
        // The offline list fills as its query runs; exactly one row, the synced post, is awaited.
        waitFor { main.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount == 1 }
        val howTo = main.findViewById<TextView>(R.id.how_to_text_view).text as Spanned
        assertEquals(1, howTo.getSpans(0, howTo.length, ImageSpan::class.java).size)
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        // Measuring and laying out the list binds its rows, so the card at position 0 can be
        // looked up.
        list.measure(0, 0); list.layout(0, 0, 720, 1280)
        val card = list.findViewHolderForAdapterPosition(0)!!
        assertTrue(card.itemView.findViewById<TextView>(R.id.title).text.startsWith("Energy Audit"))
        // The size Fetch reported is the size on disk, and the card shows it.
        assertEquals(SyncManager.getDownloadsDirectory(app).listFiles()!!.sumOf { it.length() }, post().fileSize)
        assertEquals("42 kB", card.itemView.findViewById<TextView>(R.id.info).text.toString())

        val swipe = (list.adapter as FeedAdapter).swipeCallback
        // Cards move only by swiping left or right, with no drag directions.
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT), swipe.getMovementFlags(list, card))
        swipe.onSwiped(card, ItemTouchHelper.LEFT)
        confirmDeletion()
        // After the confirmed deletion, getFetch() hands out a new instance instead of the one
        // closed earlier.
        assertNotSame(fetch, app.getFetch())
        waitFor { files().isEmpty() }
        assertEquals(DownloadStatus.NotStarted, post().downloadStatus)
        waitFor { list.adapter!!.itemCount == 0 }
    }

    @Test
    fun failedDownloadIsRecordedAsFailedThenSyncedAgainAndDeleted() {
        signIn()
        val screen = openPost().get()
        val audio = post().audioInfo!!
        val url = audio.sourceUrl
        // Only the audio URL is pointed at a file the server does not have, so the video still
        // downloads while the audio fails. Managed Realm objects are only written inside a
        // transaction.
        Realm.getDefaultInstance().executeTransaction { audio.sourceUrl = url.replace("audio.mp3", "missing.mp3") }
        val sync = screen.findViewById<TextView>(R.id.sync_button)
        sync.performClick()
        // Waiting on the video as well makes sure the other downloads have run to the end before
        // the failed audio's state is read.
        waitFor { post().downloadStatus == DownloadStatus.Error && post().videoInfo!!.downloadProgress == 100 }
        // audio is the managed object read earlier, so it already shows the -1 the failure wrote.
        assertEquals(-1, audio.downloadProgress)
        waitFor { sync.text == "Sync failed" }

        // Tapping a failed post syncs it anew; tapping a synced one asks, then deletes it.
        Realm.getDefaultInstance().executeTransaction { audio.sourceUrl = url }
        // With the URL restored, the same button starts a new sync instead of asking to delete.
        sync.performClick()
        waitFor { post().downloadProgress == 100 }
        assertEquals(3, files().size)
        // Now that the post is synced, the tap asks for confirmation before deleting.
        sync.performClick()
        confirmDeletion()
        waitFor { files().isEmpty() }
        // Checks that the file itself is gone and not just emptied, since files() skips
        // zero-length files.
        assertFalse(File(SyncManager.getDownloadsDirectory(app), "audio_103_plus_one").exists())
        assertEquals(listOf(0, 0, 0), post().run { listOf(videoInfo, audioInfo, meditationAudioInfo) }.map { it!!.downloadProgress })
        waitFor { sync.text == "Sync for offline" }
    }

    @Test
    fun progressStreamsFollowTheLatestPostAndAFailedOneEndsWithAnEmptyUpdate() {
        val realm = Realm.getDefaultInstance()
        // Saves a model in its own transaction and returns the managed copy, whose later changes
        // the view model's stream sees.
        fun <E : RealmModel> store(e: E) = realm.run { beginTransaction(); copyToRealmOrUpdate(e).also { commitTransaction() } }
        val model = SyncViewModel(Injector.builder().appComponent(App.appComponent).build().userProvider)
        val one = store(PlusOne().apply { id = "5"; videoInfo = null; meditationAudioInfo = null
            // A +1 with only an audio record, so the stream follows a single download.
            audioInfo = AudioInfo().apply { id = "a5"; postId = "5"; downloadId = 7 } })
        // test() subscribes and records every update emitted; idle() lets the first ones arrive.
        val updates = model.postDownloadProgress(one).test().also { idle() }
        // The updates one download step brings do not grow with the post's earlier changes.
        fun step(): Int { val before = updates.valueCount(); realm.executeTransaction { one.audioInfo!!.downloadProgress++ }; idle(); return updates.valueCount() - before }
        // Counts the updates that one progress increment brings before any other change to the
        // post.
        val first = step()
        // Two title edits come in between; the next step must still bring exactly as many updates
        // as the first.
        repeat(2) { n -> realm.executeTransaction { one.title = "$n" }; idle() }
        assertEquals(first, step())

        // An Interview with no media records gives a stream that emits one empty ProgressUpdate
        // and completes, which is what assertResult requires.
        model.postDownloadProgress(store(Interview().apply { id = "9" })).test().also { idle() }.assertResult(ProgressUpdate())
    }
}
