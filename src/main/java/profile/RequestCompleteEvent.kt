package profile

/**
 * Posted when a profile update succeeded.
 */
class RequestCompleteEvent
