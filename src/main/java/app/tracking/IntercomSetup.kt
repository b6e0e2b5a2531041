/*
 * Registers a signed-in account with Intercom and then hands the Firebase messaging token to
 * Intercom for push. registerUser chooses the user id through getIntercomUserId and builds the
 * attributes and registration from the account. It registers the user and then requests the token
 * asynchronously, and sendPushToken runs when that task completes.
 */
package app.tracking

import android.app.Application

import com.google.firebase.messaging.FirebaseMessaging

import com.google.android.gms.tasks.Task

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import io.intercom.android.sdk.push.IntercomPushClient

import me.optimize.data.model.Account

/**
 * A null account does nothing. Registration goes through Intercom.client() rather than the
 * receiver.
 */
fun Intercom.registerUser(application: Application, account: Account?) {
    if (account != null) {
        val intercomUserId = getIntercomUserId(account)
        val userAttributes = UserAttributes.Builder()
            .withUserId(intercomUserId)
            .withEmail(account.email)
            .withName(account.fullName)
            .withCustomAttribute("is_coach", account.isCoach)
            .build()
        val registration = Registration.create()
            .withUserId(intercomUserId)
            .withEmail(account.email)
            .withUserAttributes(userAttributes)
        Intercom.client().registerIdentifiedUser(registration)

        val intercomPushClient = IntercomPushClient()
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener({ task -> sendPushToken(intercomPushClient, application, task) })
    }
}

/**
 * Prefers a non-blank legacyUserId, then appUserId with every "WP" removed if anything is left,
 * and otherwise id as text. With no legacy id, "WP123" gives "123", while "WP" alone falls through
 * to id.
 */
private fun getIntercomUserId(account: Account): String {
    if (account.legacyUserId != null && !account.legacyUserId!!.isBlank()) {
        return account.legacyUserId!!
    } else if (!account.appUserId.isBlank()) {
        val appUserId = account.appUserId.replace("WP", "")
        if (!appUserId.isBlank()) {
            return appUserId
        }
    }
    return account.id.toString()
}

private fun sendPushToken(
    intercomPushClient: IntercomPushClient,
    application: Application,
    task: Task<String>
) {
    // When isSuccessful is false, nothing is sent and nothing is logged.
    if (task.isSuccessful) {
        intercomPushClient.sendTokenToIntercom(application, task.result)
    }
}
