/*
 * Checks how OptimizeMessagingService turns incoming push payloads into notifications, and how
 * push tokens travel between the device, the BackendServer and the Intercom client. The first test
 * sends several payloads to one service instance and reads the shadow NotificationManager after
 * each. Its count assertions therefore depend on the earlier notifications still being posted. The
 * second test follows one account through sign-in, a token refresh and logout. It polls the server
 * with waitFor because the token uploads finish off the test thread.
 */
package me.optimize.notifications

import android.app.NotificationManager
import app.notification.PushNotifications
import backend.BackendServer
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import io.intercom.android.sdk.Intercom
import me.optimize.App
import me.optimize.AppTest
import me.optimize.post.PostActivity
import me.optimize.signIn
import me.optimize.ui.activities.MainActivity
import me.optimize.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OptimizeMessagingServiceTest : AppTest() {
    /**
     * The token test looks up the server's token list under this address after signIn(), so it
     * must be the account that signIn() signs in.
     */
    private val email = "member@example.com"

    @Test
    fun aPostPushOpensThatPostAGeneralOneTheMainScreenAndIntercomKeepsItsOwn() {
        signIn()
        val service = Robolectric.setupService(OptimizeMessagingService::class.java)
        val notificationManager = App.instance.getSystemService(NotificationManager::class.java)
        // On Android O and later, a notification posted to a channel that does not exist is
        // dropped, so the channel is checked before any push is sent.
        assertNotNull(notificationManager.getNotificationChannel(PushNotifications.channelId))
        val manager = shadowOf(notificationManager)

        service.onMessageReceived(RemoteMessage(mapOf("notification_type" to "plusOnes", "post_id" to "101",
            "notification_title" to "New +1", "notification_body" to "Tiny Gains")))
        // The post id is also the notification id: the push with "post_id" 101 is read back as
        // notification 101.
        val post = manager.getNotification(101)
        assertEquals(listOf(PushNotifications.channelId, "New +1"), listOf(post.channelId, shadowOf(post).contentTitle))
        // Sending the content intent acts like a tap on the notification. The activity it starts
        // is read from the application's shadow.
        post.contentIntent.send()
        val tap = shadowOf(App.instance).nextStartedActivity
        assertEquals(PostActivity::class.java.name, tap.component!!.className)
        // The push type "plusOnes" reaches PostActivity as the post type "plus-one".
        assertEquals(listOf("101", "plus-one"), listOf(tap.getStringExtra("post_id"), tap.getStringExtra("post_type")))

        service.onMessageReceived(RemoteMessage(mapOf("notification_type" to "general", "notification_body" to "Daily wisdom")))
        // The general push carries no post id, so it is found as the only notification other than
        // the post one. single fails unless exactly one such notification exists.
        val general = manager.allNotifications.single { it !== post }
        general.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(App.instance).nextStartedActivity.component!!.className)

        val intercomPush = mapOf("receiver" to "intercom_sdk", "message" to "Hi")
        service.onMessageReceived(RemoteMessage(intercomPush))
        // The count stays at two because a payload whose receiver is "intercom_sdk" posts nothing
        // itself. It is handed to the Intercom client exactly as received.
        assertEquals(2, manager.size())
        assertEquals(listOf(intercomPush), Intercom.client().handledPushes)

        // A post push without a post id is shown too.
        service.onMessageReceived(RemoteMessage(mapOf("notification_type" to "plusOnes", "notification_title" to "New +1")))
        // The count goes from 2 to 3, so a missing post id still yields a notification.
        assertEquals(3, manager.size())
    }

    @Test
    fun tokensReachTheServerOnSignInAndRefreshAndLeaveItOnSignOut() {
        signIn()
        val installToken = FirebaseMessaging.getInstance().token.result
        // The install token reaches the server after signIn alone, with no onNewToken call.
        waitFor { BackendServer.pushTokens(email) == listOf(installToken) }

        Robolectric.setupService(OptimizeMessagingService::class.java).onNewToken("refreshed-token")
        // The refreshed token is appended after the install token, so the server now holds both,
        // in that order.
        waitFor { BackendServer.pushTokens(email) == listOf(installToken, "refreshed-token") }
        assertEquals("refreshed-token", Intercom.client().pushToken)

        App.appComponent.session.logout()
        // Logout removes only the install token; the refreshed one stays on the server's list.
        waitFor { BackendServer.pushTokens(email) == listOf("refreshed-token") }
    }
}
