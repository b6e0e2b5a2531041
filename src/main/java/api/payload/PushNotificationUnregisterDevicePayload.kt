package api.payload

/**
 * Holds the single push token that the unregister call sends.
 */
data class PushNotificationUnregisterDevicePayload(
    val token: String
)
