package app.account

/**
 * Posted on the EventBus when the signed-in account changes.
 */
open class UserAccountEvent {
    /** The account was fetched or edited; screens that show it rebuild. */
    class Updated : UserAccountEvent()

    /** The session can no longer be used; screens ask for the login again. */
    class Expired : UserAccountEvent()
}
