/*
 * Holds a user's profile as mutable fields that update overwrites in place from a UserPayload.
 * Coach classes are kept as raw enum-name strings, and coachClasses parses them back into
 * CoachClass values. fullName and initials are computed on each read from the current names.
 */
package me.optimize.data.model

import app.content.payload.UserPayload
import me.optimize.features.coach.CoachClass
import java.util.Locale

data class Account(
    var id: Int,
    var appUserId: String,
    var legacyUserId: String?,
    var firstName: String,
    var lastName: String,
    var email: String,
    var isActiveMember: Boolean,
    var isCoach: Boolean,
    var isLifetimeCoach: Boolean,
    var isCoachExpired: Boolean,
    var coachClassesRaw: MutableList<String>,
) {
    val coachClasses: List<CoachClass> get() {
        // Each raw name is uppercased before valueOf, and any name that isn't a CoachClass
        // constant is dropped rather than thrown.
        val coaches = coachClassesRaw.mapNotNull {
            try {
                CoachClass.valueOf(it.uppercase(Locale.getDefault()))
            } catch (_: IllegalArgumentException) {
                null
            }
        }

        // Filtering the enum's own values gives declaration order with no repeats, whatever the
        // raw order. For raw [Y, X, Y], where X is declared first, the result is [X, Y].
        return CoachClass.values().filter { coaches.contains(it) }
    }

    /**
     * This always holds one space: an empty lastName leaves a trailing space, and two empty names
     * give " ".
     */
    val fullName: String
        get() = "$firstName $lastName"

    /**
     * This has at most two characters, one per non-empty name: "Ann" and "" give "A", and two
     * empty names give "".
     */
    val initials: String
        get() {
            var initials = ""

            if (firstName.isNotEmpty()) {
                initials += firstName[0]
            }

            if (lastName.isNotEmpty()) {
                initials += lastName[0]
            }

            return initials
        }

    fun update(payload: UserPayload) {
        id = payload.userId
        appUserId = payload.appUserId
        legacyUserId = payload.legacyId
        firstName = payload.firstName
        lastName = payload.lastName
        email = payload.email
        isActiveMember = payload.isActiveMember
        isCoach = payload.isActiveCoach
        isLifetimeCoach = payload.isLifetimeCoach
        isCoachExpired = payload.isCoachExpired
        // The list is rebuilt from the payload. Slugs findBySlug does not recognise are skipped, and
        // enum names are stored so coachClasses can read them back.
        coachClassesRaw.clear()
        payload.fields.coachClass.forEach {
            val coachClass = CoachClass.findBySlug(it.slug)
            if (coachClass != null) {
                // A class listed twice in the payload is stored only once.
                if (!coachClassesRaw.contains(coachClass.name)) {
                    coachClassesRaw.add(coachClass.name)
                }
            }
        }
    }
}
