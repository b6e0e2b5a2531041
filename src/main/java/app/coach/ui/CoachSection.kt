/*
 * Describes one entry of a coach program: a title, a description that is not kept, and an optional
 * post type that may be a PostType, a CoachClass or null. The companion holds a single shared
 * instance for each fixed section and hands it out through getters, so callers can compare these
 * sections by identity. forCoachClass builds a new section on every call instead. forPostType maps
 * the five supported post types to their shared sections.
 */
package app.coach.ui

import me.optimize.data.model.PostType
import me.optimize.features.coach.CoachClass

/*
 * Sections in a coach program
 */
class CoachSection constructor(private val title: String, description: String, private val postType: Any? = null) {

    fun getTitle() = title

    fun getPostType() = postType

    companion object CoachSectionFactory {

        /**
         * Both page sections have no post type, and the adapter recognises them by this exact
         * instance.
         */
        private val importantNow = CoachSection(
            "What's Important Now",
            "What's Important Now in Brightpath Coach"
         )

        private val coreWisdom = CoachSection(
            "Core Wisdom",
            "The Most-Essential Wisdom"
         )

        private val luminaryCoaching = CoachSection(
            "Luminary Coaching",
            "Coaching with Luminaries",
            PostType.LuminarySession
        )

        private val liveCoaching = CoachSection("Live Coaching",
            "Live Coaching to help you move from Theory to Practice to Mastery.",
            PostType.LiveCoaching)

        /**
         * These titles come from PostType, so they follow any change made to its titles.
         */
        private val coachTools = CoachSection(PostType.CoachTools.pluralTitle,
                "The Latest Modules in Brightpath Coaching Tools.",
                PostType.CoachTools)

        private val coachPractices = CoachSection(PostType.CoachPractices.pluralTitle,
                 "Move from Theory into Practice and take the next step on your journey to Mastery.",
                 PostType.CoachPractices)

        private val coachTraining = CoachSection(PostType.CoachTraining.title,
                "Let\u2019s take the next step in closing the gap between who we\u2019re capable of being and actually being.",
                PostType.CoachTraining)

        fun forCoachClass(coachClass: CoachClass): CoachSection {
            return when (coachClass) {
                CoachClass.I -> CoachSection("Coach Archive", "Brightpath Coach Modules Archive", coachClass)
                CoachClass.II -> CoachSection("Coach Modules Class II", "Brightpath Coach Modules Archive", coachClass)
                else -> CoachSection("Mastery Series", "Brightpath Coach | Mastery Series", coachClass) }
        }

        val importantNowSection: CoachSection get() = importantNow

        val coreWisdomSection: CoachSection get() = coreWisdom

        val liveCoachingSection: CoachSection get() = liveCoaching

        val luminarySection: CoachSection get() = luminaryCoaching

        val coachPracticesSection: CoachSection get() = coachPractices

        val coachToolsSection: CoachSection get() = coachTools

        val coachTrainingSection: CoachSection get() = coachTraining

        /**
         * Any other PostType, for example CoachMastery, throws IllegalArgumentException.
         */
        fun forPostType(postType: PostType): CoachSection {
            return when(postType) {
                PostType.LuminarySession -> luminarySection
                PostType.LiveCoaching -> liveCoachingSection
                PostType.CoachTools -> coachToolsSection
                PostType.CoachPractices -> coachPracticesSection
                PostType.CoachTraining -> coachTrainingSection
                else -> throw IllegalArgumentException("$postType not implemented")
            }
        }
   }
}
