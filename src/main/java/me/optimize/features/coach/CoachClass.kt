/*
 * Eight ordered coach classes, each with a number 1–8, a description, a roman-numeral reference
 * and a slug built from that reference. The companion supplies the default class, the latest class
 * and a lookup by slug.
 */
package me.optimize.features.coach

enum class CoachClass(val number: Int) {
    I(1), II(2), III(3), IV(4), V(5), VI(6), VII(7), VIII(8);

    val description: String
        get() = when (this) {
            I -> "Coach Archive"
            II -> "Coach Modules Class II"
            else -> "Mastery Series"
        }

    val reference: String
        get() = when (this) {
            I -> "i"
            II -> "ii"
            III -> "iii"
            IV -> "iv"
            V -> "v"
            VI -> "vi"
            VII -> "vii"
            VIII -> "viii"
        }

    val slug: String
        get() = "class-$reference"

    companion object {
        val default: CoachClass = I

        /**
         * values() follows declaration order, so this is VIII.
         */
        val latest: CoachClass = CoachClass.values().last()

        val allCases: Array<CoachClass> = CoachClass.values()

        /**
         * Returns null for an unknown slug, for example "class-iv" gives IV.
         */
        fun findBySlug(slug: String): CoachClass? =
                CoachClass.values().find { it.slug == slug }
    }
}
