/*
 * Mutable flags that all start false; `default` is one shared instance, so writes to it are seen
 * everywhere.
 */
package me.optimize.features

class RemoteFeatures {
    var check_membership = false
    var upgrade_required_reason_apiv3 = false
    var coach_training_visible = false
    var feed_dynamic = false

    companion object {
        val default: RemoteFeatures = RemoteFeatures()
    }
}
