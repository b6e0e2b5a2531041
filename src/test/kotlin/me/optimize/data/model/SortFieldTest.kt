/*
 * Runs every SortField and SortDirection pair through FeedRepository.fetchPlusOnes and reads the
 * first post in the stored feed after each fetch. Each post is paired with the label the order bar
 * shows for that order. Title orders compare titles, and the others compare dates as UTC instants.
 */
package me.optimize.data.model

import app.realm.RealmStore
import base.Injector
import me.optimize.App
import me.optimize.AppTest
import me.optimize.feed.model.PlusOneFeed
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The order bar's labels against the order the feeds are asked for and served in. */
@RunWith(RobolectricTestRunner::class)
class SortFieldTest : AppTest() {
    @Test
    fun eachLabelNamesTheOrderTheFeedIsServedIn() {
        RealmStore.save(PlusOneFeed())
        val feeds = Injector.builder().appComponent(App.appComponent).build().feedRepository
        // Fields form the outer loop and directions the inner one, so the expected list runs field
        // by field in enum order: two fields times two directions gives four orders.
        val served = SortField.values().flatMap { field -> SortDirection.values().map { OrderOption(field, it) } }.map { order ->
            feeds.fetchPlusOnes(1, order).blockingFirst()
            // The first post of the single stored PlusOneFeed is what the order just fetched put
            // first.
            val first = RealmStore.query(PlusOneFeed()).first().posts.first()
            order.field.preferredOrderModeDescription(order.mode) to
                if (order.field == SortField.TITLE) first.title else first.date.toInstant().toString()
        }
        assertEquals(listOf(
            "A to Z" to "Attention Diet",
            "Z to A" to "Zero Days",
            "oldest to newest" to "2023-01-20T08:00:00Z",
            "newest to oldest" to "2023-06-30T08:00:00Z"
        ), served)
    }
}
