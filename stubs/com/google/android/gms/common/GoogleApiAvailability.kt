// Stand-in for Play services' com.google.android.gms.common.GoogleApiAvailability (play-services-base;
// this host has no Play services to check, so they count as available).
package com.google.android.gms.common

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    /** Nothing to repair: the task is done at once. */
    fun makeGooglePlayServicesAvailable(activity: Activity): Task<Void> = Tasks.forResult(null)

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
