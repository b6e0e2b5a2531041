/*
 * Gives each membership plan its store SKU and a short value name through per-constant overrides
 * of value().
 */
package me.optimize.features.signup

enum class MembershipPlan(val sku: String) {
    MONTHLY("optimize_monthly_plan") {
        override fun value() = "monthly"
    },
    ANNUAL("optimize_annual_plan") {
        override fun value() = "annual"
    },
    LIFETIME("optimize_lifetime_plan") {
        override fun value() = "lifetime"
    };

    companion object {
        private val defaultPlan = MONTHLY

        /**
         * Only the monthly and annual SKUs count as valid; LIFETIME's SKU is left out.
         */
        private val validSkuList = listOf(defaultPlan.sku, ANNUAL.sku)

        fun validSkus(): List<String> {
            return validSkuList
        }
    }


    abstract fun value(): String
}
