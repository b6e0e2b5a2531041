/*
 * Checks two storage rules through MyList.store, RealmStore.query and save, and Post().query. A
 * save with an existing primary key replaces the row instead of adding one, and query takes a
 * block that sorts. Live Realm results also call their change listener once a store has run
 * through the main looper.
 */
package app.realm

import app.mylist.MyListFilter
import io.realm.Realm
import io.realm.Sort
import me.optimize.data.model.MyList
import me.optimize.data.model.Post
import me.optimize.idle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The store rules the feeds and lists rest on, through the app's own helpers and models. */
@RunWith(RobolectricTestRunner::class)
class RealmStoreTest {
    @Test
    fun queriesSortAndSavesUpdateByPrimaryKey() {
        MyList.store("101", MyListFilter.Favorite, true, Date(1000))
        MyList.store("102", MyListFilter.Favorite, true, Date(3000))
        // Storing 101 again keeps a single row, now dated 5000, so descending order gives 101
        // (5000) then 102 (3000); a duplicate row would make three entries.
        MyList.store("101", MyListFilter.Favorite, true, Date(5000))
        val newestFirst = RealmStore.query(MyList()) { sort("modifiedDate", Sort.DESCENDING) }
        assertEquals(listOf("101", "102"), newestFirst.map { it.postId })

        RealmStore.save(Post("201", "plus-one"))
        RealmStore.save(Post("201", "philosophersnote"))
        val posts = Post().query { equalTo("postId", "201") }
        assertEquals(listOf("philosophersnote"), posts.map { it.postTypeRawValue })
    }

    @Test
    fun liveResultsTellTheirListenerOfAChange() {
        val active = Realm.getDefaultInstance().where(MyList::class.java).equalTo("isActive", true).findAll()
        val sizes = mutableListOf<Int>()
        active.addChangeListener { results -> sizes.add(results.size) }
        MyList.store("301", MyListFilter.Complete, true)
        // The change notice is delivered through the main looper, so idle() must run before the
        // check. One call with size 1 is expected.
        idle()
        assertEquals(listOf(1), sizes)
    }
}
