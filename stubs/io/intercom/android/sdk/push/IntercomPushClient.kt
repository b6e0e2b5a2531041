// Stand-in for the Intercom SDK's io.intercom.android.sdk.push.IntercomPushClient (no Intercom
// service here): it hands tokens and pushes to the Intercom client.
package io.intercom.android.sdk.push

import android.app.Application
import io.intercom.android.sdk.Intercom

class IntercomPushClient {
    fun sendTokenToIntercom(application: Application, token: String) {
        Intercom.client().pushToken = token
    }

    /** True for a push Intercom sent: its `receiver` is `intercom_sdk`. */
    fun isIntercomPush(message: Map<String, String>): Boolean = message["receiver"] == "intercom_sdk"

    /**
     * The Intercom SDK shows a notification for an Intercom push; this one shows nothing and only
     * records the push.
     */
    fun handlePush(application: Application, message: Map<String, String>) {
        Intercom.client().addPush(message)
    }
}
