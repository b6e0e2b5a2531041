// Stand-in for Firebase's com.google.firebase.ktx.Firebase (no Firebase services here).
package com.google.firebase.ktx

/** The receiver of Firebase's Kotlin extensions, such as `Firebase.app`. */
object Firebase
