// Stand-in for the Intercom SDK's io.intercom.android.sdk.identity.Registration (no Intercom
// service here).
package io.intercom.android.sdk.identity

import io.intercom.android.sdk.UserAttributes

/** An identified user to register with Intercom. */
class Registration private constructor() {
    var userId: String? = null
        private set
    var email: String? = null
        private set
    var userAttributes: UserAttributes? = null
        private set

    fun withUserId(userId: String?): Registration {
        this.userId = userId
        return this
    }

    fun withEmail(email: String?): Registration {
        this.email = email
        return this
    }

    fun withUserAttributes(userAttributes: UserAttributes): Registration {
        this.userAttributes = userAttributes
        return this
    }

    companion object {
        @JvmStatic
        fun create(): Registration = Registration()
    }
}
