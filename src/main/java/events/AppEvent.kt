package events

/**
 * App-wide events posted on the EventBus.
 */
sealed class AppEvent {
    /** This version of the app may no longer be used; the upgrade wall takes over. */
    class UpgradeRequired : AppEvent()
}
