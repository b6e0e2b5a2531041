/*
 * Builds the coach sections for each session group once, at construction, from the coach classes
 * the user has. init picks the highest owned class and adds sections by class number, skipping
 * live coaching when it is hidden. Reads expose the chosen class, all sections, the groups present
 * in fixed order, and indexed lookups. A section stays in the first group it was added to.
 */
package me.optimize.features.coach

import app.coach.ui.CoachSection
import app.features.FeatureManager
import me.optimize.data.model.PostType

class CoachSessionPlan(classes: List<CoachClass>, liveCoachingHidden: Boolean, featureManager: FeatureManager?) {
    /**
     * A group key is created whenever addToGroup targets it, even if the section is then skipped
     * as a duplicate.
     */
    private val sessions = mutableMapOf<SessionGroup, MutableList<CoachSection>>()
    private val coachClass: CoachClass

    val item: CoachClass
        get() = coachClass

    /**
     * mutableMapOf keeps insertion order, so sections come out in the order their groups were
     * first created.
     */
    val allItems: List<CoachSection>
        get() = this.sessions
                .flatMap { it.value }

    /**
     * The order comes from SessionGroup.all. None never receives sections here, so it never
     * appears.
     */
    val groupsWithItems: List<SessionGroup>
        get() = SessionGroup.all
                .filter { this.sessions.containsKey(it) }

    /**
     * get(i) throws on an out-of-range index; null means the group has no key.
     */
    fun getItem(i: Int, group: SessionGroup): CoachSection? =
            this.sessions[group]?.get(i)

    fun getItemCount(group: SessionGroup): Int =
            this.sessions[group]?.size ?: 0

    // A section is only added once across all groups.
    private fun addToGroup(coachSection: CoachSection, group: SessionGroup) {
        if (!this.sessions.containsKey(group)) {
            this.sessions[group] = mutableListOf()
        }

        // The duplicate check scans every group and relies on CoachSection equality.
        if (!this.allItems.contains(coachSection)) {
            this.sessions[group]?.add(coachSection)
        }
    }

    init {
        coachClass = CoachSessionPlan.pickClass(classes)

        if (this.coachClass.number > 2) {
            this.addToGroup(CoachSection.forCoachClass(this.coachClass), SessionGroup.Theory)
            this.addToGroup(CoachSection.forPostType(PostType.CoachTraining), SessionGroup.Theory)
            this.addToGroup(CoachSection.forPostType(PostType.CoachPractices), SessionGroup.Practice)
            this.addToGroup(CoachSection.forPostType(PostType.CoachTools), SessionGroup.Practice)
            if (!liveCoachingHidden) {
                this.addToGroup(CoachSection.forPostType(PostType.LiveCoaching), SessionGroup.Mastery)
            }
            this.addToGroup(CoachSection.forPostType(PostType.LuminarySession), SessionGroup.Mastery)
        }

        if (classes.contains(CoachClass.II)) {
            this.addToGroup(CoachSection.forCoachClass(CoachClass.II), SessionGroup.Theory)
        }

        // With II highest, the II section is already first in Theory, and this adds the rest
        // without live coaching.
        if (this.coachClass.number == 2) {
            this.addToGroup(CoachSection.forPostType(PostType.CoachTraining), SessionGroup.Theory)
            this.addToGroup(CoachSection.forPostType(PostType.CoachPractices), SessionGroup.Practice)
            this.addToGroup(CoachSection.forPostType(PostType.CoachTools), SessionGroup.Practice)
            this.addToGroup(CoachSection.forPostType(PostType.LuminarySession), SessionGroup.Mastery)
        }

        if (classes.contains(CoachClass.I)) {
            this.addToGroup(CoachSection.forCoachClass(CoachClass.I), SessionGroup.Theory)
        }
    }

    enum class SessionGroup {
        None, Theory, Practice, Mastery;

        companion object {
            val all: List<SessionGroup> =
                    listOf(SessionGroup.None, SessionGroup.Theory, SessionGroup.Practice, SessionGroup.Mastery)
        }
    }

    companion object {
        // Highest class contained in the list, or I if none is.
        fun pickClass(classes: List<CoachClass>): CoachClass =
                CoachClass.values()
                        .reversed()
                        .find { classes.contains(it) }
                        ?: CoachClass.I
    }
}
