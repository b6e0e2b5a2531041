// Stand-in for the Intercom SDK's io.intercom.android.sdk.UserAttributes (no Intercom service
// here).
package io.intercom.android.sdk

/** What Intercom is told about a user. */
class UserAttributes private constructor(
    val userId: String?,
    val email: String?,
    val name: String?,
    val customAttributes: Map<String, Any?>
) {
    class Builder {
        private var userId: String? = null
        private var email: String? = null
        private var name: String? = null
        private val customAttributes = LinkedHashMap<String, Any?>()

        fun withUserId(userId: String?): Builder {
            this.userId = userId
            return this
        }

        fun withEmail(email: String?): Builder {
            this.email = email
            return this
        }

        fun withName(name: String?): Builder {
            this.name = name
            return this
        }

        /**
         * Every key and value is kept here as given, whereas Intercom's builder drops a custom
         * attribute whose value type it does not accept.
         */
        fun withCustomAttribute(key: String, attribute: Any?): Builder {
            customAttributes[key] = attribute
            return this
        }

        fun build(): UserAttributes = UserAttributes(userId, email, name, customAttributes.toMap())
    }
}
