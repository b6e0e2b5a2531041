package api.payload

/**
 * Holds a push token; it defaults to "android" and non-development.
 */
data class PushNotificationRegisterDevicePayload(
    val token: String,
    val deviceType: String = "android",
    val development: Boolean = false
)
