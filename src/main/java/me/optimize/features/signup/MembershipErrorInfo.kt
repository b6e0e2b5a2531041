/*
 * Bundles a failed membership purchase: the account, plan, order id, token and the thrown error.
 * Gson converts it to and from JSON. LoginActivity reads one from preferences to open its
 * failed-login fragment.
 */
package me.optimize.features.signup

import com.google.gson.Gson
import me.optimize.data.model.Account
import logging.Logger

class MembershipErrorInfo(
        val account: Account,
        val plan: MembershipPlan,
        val purchaseOrderID: String,
        val purchaseToken: String,
        val error: Throwable
) {
    /**
     * Produces this object's JSON, the format that fromJson2 parses.
     */
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

    companion object {

        /**
         * Returns null for blank text, and also when Gson throws, after logging the exception's
         * message.
         */
        fun fromJson2(json: String): MembershipErrorInfo? {
            if (json.isBlank()) {
                return null
            }

            var info: MembershipErrorInfo? = null
            try {
                info = Gson().fromJson(json, MembershipErrorInfo::class.java)
            } catch (e: Exception) {
                Logger.logError(e.localizedMessage)
            }

            return info
        }
    }
}
