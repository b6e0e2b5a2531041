package app.content.payload

import java.util.Date

/**
 * Holds one user's account and access data; the getters declared in the body derive their values
 * from fields, and as body properties they are left out of the data class equals, hashCode,
 * toString and copy.
 */
data class UserPayload(
    val userId: Int,
    val appUserId: String,
    val username: String,
    val firstName: String,
    val lastName: String,
    val email: String,
    val customerId: String,
    val isActiveMember: Boolean,
    val isActiveCoach: Boolean,
    val coachLevel: Int,
    val coachLevelCompleted: Boolean,
    val availableCoachContent: List<String>,
    val completedItemIds: List<String>,
    val fields: ExtraFields,
    val token: String?,
) {

    /**
     * A missing legacyId comes back as an empty string, so callers cannot tell absent from empty.
     */
    val legacyId: String
        get() = fields.legacyId ?: ""

    /**
     * Expired coach, unless lifetime coach.
     */
    val isCoachExpired: Boolean
        get() {
            // Lifetime is checked first, so a lifetime coach whose userCoach says expired still
            // yields false.
            if (isLifetimeCoach) return false
            val userCoach = fields.userCoach
            // A null userCoach means no coach record, which counts as not expired.
            return userCoach != null && userCoach.expired
        }

    val isLifetimeCoach: Boolean
        get() {
            // The flag is a nullable Boolean, so comparing with true treats null as false.
            if (fields.userManualCoachLifetime == true) return true
            // Only the exact access string "lifetimeCoach" matches; a null userCoach makes this
            // null, which is not equal, so it falls through.
            if (fields.userCoach?.access == "lifetimeCoach") return true
            return false
        }

    data class CoachClass(
        val id: Int,
        val uid: String,
        val contentType: String,
        val title: String,
        val slug: String,
        val status: String,
        val postDate: Date?,
        val section: String,
        val sectionName: String,
        val type: String,
    )

    /**
     * Status flags for one subscription, used for both userMembership and userCoach; only access
     * and expired are read here.
     */
    data class ContentAccess(
        val active: Boolean,
        val suspended: Boolean,
        val refunded: Boolean,
        val canceled: Boolean,
        val expired: Boolean,
        val paused: Boolean,
        val incomplete: Boolean,
        val cancelable: Boolean,
        val summary: String,
        val access: String,
        val orderId: String,
        val subscriptionInterval: String,
        val trialing: Boolean,
        val status: String,
        val type: String,
    )

    data class ExtraFields(
        /** Access level to membership-only content. */
        val userMembership: ContentAccess?,
        val userManualMembershipLifetime: Boolean?,
        val userManualMembershipUntil: Date?,
        val applePayMembership: Boolean?,
        val appleSubscriptionStart: Date?,
        val appleReceiptData: String?,
        /** Access level to coach-only content. */
        val userCoach: ContentAccess?,
        val coachClass: List<CoachClass>,
        val coachLevel: String?,
        val coachLevel2StartDate: Date?,
        val coachLevel3StartDate: Date?,
        val userManualCoachLifetime: Boolean?,
        val userManualCoachUntil: Date?,
        val legacyId: String?,
        val legacyUsername: String?,
        val legacyCompanyId: String?,
        val legacyCompanyName: String?,
    )
}
