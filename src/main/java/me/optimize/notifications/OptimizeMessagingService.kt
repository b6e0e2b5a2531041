/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. Each message rebuilds the
 * dependencies first and is dropped unless an account id is present. It then goes to the Intercom
 * client or, by its notification_type field, to one of two builders that post a system
 * notification. A refreshed token goes to both the app registrar and Intercom.
 */
package me.optimize.notifications

import android.app.NotificationManager
import app.account.AccountRepository
import app.notification.NotificationHelper
import app.notification.PushTokenRegistrar
import base.Injector
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.intercom.android.sdk.push.IntercomPushClient
import me.optimize.App
import me.optimize.data.model.PostType
import logging.Logger
import java.util.Random
import io.reactivex.disposables.CompositeDisposable

class OptimizeMessagingService : FirebaseMessagingService() {
    private val disposables = CompositeDisposable()
    private var pushTokenRegistrar: PushTokenRegistrar? = null
    private var accountRepository: AccountRepository? = null
    private val intercomPushClient = IntercomPushClient()

    companion object

    private fun showGeneralNotification(remoteMessage: RemoteMessage) {
        // A new random id for each general push makes it show as a separate notification instead
        // of replacing an earlier one. The same number, as text, fills the argument that post
        // notifications fill with post_id.
        val notificationId = Random().nextInt()
        val reminderText = remoteMessage.data["notification_body"] ?: ""
        val title = remoteMessage.data["notification_title"] ?: "Optimize Notification"
        Logger.log(
            "OptimizeMessagingService.handleGeneralMessage, TITLE: ${remoteMessage.data["notification_title"]}, BODY: ${remoteMessage.data["notification_body"]}",
        )
        val notification = NotificationHelper.buildNotification(
            notificationId.toString(),
            reminderText,
            title,
            null,
            this
        )
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(
            notificationId,
            notification
        )
    }

    private fun showPostNotification(remoteMessage: RemoteMessage) {
        val postId = remoteMessage.data["post_id"] ?: ""
        val title = remoteMessage.data["notification_title"] ?: "<unknown>"
        val body = remoteMessage.data["notification_body"] ?: "<unknown>"
        val section = remoteMessage.data["notification_type"] ?: "<unknown>"
        // This path only runs when notification_type is neither "general" nor empty. When
        // fromSection returns null, the post is treated as PlusOne.
        val type = PostType.fromSection(section) ?: PostType.PlusOne
        Logger.log("Schedule fetch post job with POST_ID: $postId, TITLE: $title, TYPE: $type, BODY: $body")
        val notification = NotificationHelper
            .buildNotification(postId, body, title, type, this)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // post_id doubles as the notification id; an empty or non-numeric value gives 0, as the
        // notification's request code does. A second push for the same post replaces the first.
        notificationManager.notify(postId.toIntOrNull() ?: 0, notification)
    }

    /**
     * Runs at the start of every message and token callback, so both fields are rebuilt from
     * App.appComponent on each call. Until the first call they are null.
     */
    private fun initDependencies() {
        val appComponent = App.appComponent
        this.pushTokenRegistrar = PushTokenRegistrar(appComponent.apiV3)
        this.accountRepository = Injector.builder().appComponent(appComponent).build().userProvider
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // This must come before the account check, because accountRepository is null until it
        // runs.
        initDependencies()
        // Pushes are only shown to a signed-in account.
        accountRepository?.account?.id ?: return
        val pushData = remoteMessage.data

        // Intercom pushes are recognised from the payload alone and handled entirely by its
        // client, so they skip the type dispatch.
        if (intercomPushClient.isIntercomPush(pushData)) {
            intercomPushClient.handlePush(application, pushData)
        } else {
            val notificationType = pushData["notification_type"] ?: ""
            Logger.log("Received message with data: $pushData")
            // Example: a payload with no notification_type, or with "general", gives a general
            // notification with a random id. A payload with notification_type "x" and post_id "42"
            // gives a post notification with id 42.
            when (notificationType) {
                "general",
                "" -> showGeneralNotification(remoteMessage)
                else -> showPostNotification(remoteMessage)
            }
        }
    }

    override fun onNewToken(token: String) {
        initDependencies()
        Logger.log("FCM refreshed token")
        // The same token is forwarded to both receivers, so each holds the current one.
        pushTokenRegistrar?.registerToken(token, null)
        intercomPushClient.sendTokenToIntercom(application, token)
    }
}
