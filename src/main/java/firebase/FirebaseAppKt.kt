/*
 * Adds Firebase.app, which returns the default FirebaseApp on each access.
 */
package firebase

import com.google.firebase.FirebaseApp
import com.google.firebase.ktx.Firebase

val Firebase.app: FirebaseApp get() = FirebaseApp.getInstance()
