/*
 * Maps each content kind to everything the app needs for it: the API path, sort order and
 * includes, the section key, the raw string, the display titles, the stored and feed classes, and
 * the parsing of one API item into a stored object. Members written as exhaustive when expressions
 * force a branch for every new constant, while those ending in else throw or return null for a new
 * kind until a branch is added. The companion lists, not declaration order, decide which kinds
 * each feature offers. fromString and fromSection turn the strings from rawValue and getSection
 * back into constants.
 */
package me.optimize.data.model

import app.content.payload.InterviewPayloadFields
import app.content.payload.MasterClassPayloadFields
import app.content.payload.PhilosophersNotePayloadFields
import app.content.payload.PlusOnePayloadFields
import app.content.payload.PostPayload
import app.content.payload.SessionPayload
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import io.realm.RealmObject
import me.optimize.feed.model.InterviewFeed
import me.optimize.feed.model.MasterClassFeed
import me.optimize.feed.model.NoteFeed
import me.optimize.feed.model.PlusOneFeed
import java.util.Locale

/**
 * Content kinds the app handles. Interview and Announcement are partial: several methods below
 * throw or return null for them, so check each method before passing one in.
 */
enum class PostType {

    /**
     * Declaration order sets ordinal and values(); the companion lists do not follow it.
     */
    PlusOne,
    Note,
    MasterClass,
    /**
     * Interview is stored, parsed and has an API path. It has no section, sort order or includes,
     * and it is left out of every companion list.
     */
    Interview,
    /**
     * Announcement has no stored class, feed class, API path, sort order or parsing. Only the
     * titles, rawValue, getSection and fromString handle it.
     */
    Announcement,
    /**
     * The six kinds from here on are sessions. They share the ModuleSession class and one payload
     * type, and differ only in paths, titles and keys.
     */
    CoachMastery,
    LuminarySession,
    LiveCoaching,
    CoachTools,
    CoachPractices,
    CoachTraining;

    /**
     * Builds an empty stored object. Announcement throws because it has no stored type. The six
     * coach, luminary and live kinds all share ModuleSession, told apart by the type argument.
     */
    fun createRealmObject(): RealmObject = when (this) {
        // Each call returns a new object built by the model's constructor.
        PlusOne -> PlusOne()
        Note -> Note()
        MasterClass -> MasterClass()
        Interview -> Interview()
        // A caller holding Announcement must catch IllegalArgumentException, or check
        // realmObjectType() for null first.
        Announcement -> throw IllegalArgumentException("Type $this hasn't Realm Object type")
        CoachMastery -> ModuleSession(type = CoachMastery)
        LuminarySession -> ModuleSession(type = LuminarySession)
        LiveCoaching -> ModuleSession(type = LiveCoaching)
        CoachTools -> ModuleSession(type = CoachTools)
        CoachPractices -> ModuleSession(type = CoachPractices)
        CoachTraining -> ModuleSession(type = CoachTraining)
    }

    /**
     * Sort order sent to the API: "recommended" for Note and MasterClass, newest first for the
     * rest. Interview and Announcement throw.
     */
    val apiDefaultOrder: String get() = when (this) {
        PlusOne -> "postDate desc"
        Note -> "recommended"
        MasterClass -> "recommended"
        CoachMastery -> "postDate desc"
        LuminarySession -> "postDate desc"
        LiveCoaching -> "postDate desc"
        CoachTools -> "postDate desc"
        CoachPractices -> "postDate desc"
        CoachTraining -> "postDate desc"
        else -> throw IllegalArgumentException("$this not implemented")
    }

    /**
     * Unlike the neighbouring API methods, this returns null rather than throwing for Interview
     * and Announcement, so callers must handle null.
     */
    val apiIncludes: String? get() = when (this) {
        // All nine supported kinds ask for the same three related collections, comma-separated
        // with no spaces.
        PlusOne -> "relatedBigIdeas,relatedQuotes,relatedAuthor"
        Note -> "relatedBigIdeas,relatedQuotes,relatedAuthor"
        MasterClass -> "relatedBigIdeas,relatedQuotes,relatedAuthor"
        CoachMastery -> "relatedBigIdeas,relatedQuotes,relatedAuthor"
        LuminarySession -> "relatedBigIdeas,relatedQuotes,relatedAuthor"
        LiveCoaching -> "relatedBigIdeas,relatedQuotes,relatedAuthor"
        CoachTools -> "relatedBigIdeas,relatedQuotes,relatedAuthor"
        CoachPractices -> "relatedBigIdeas,relatedQuotes,relatedAuthor"
        CoachTraining -> "relatedBigIdeas,relatedQuotes,relatedAuthor"
        else -> null
    }

    /**
     * URL segment per kind. Announcement throws, so gate API calls on the companion lists.
     */
    val apiPathComponent: String get() = when (this) {
        // Path segments do not follow rawValue: Note is "philosophersnotes" here but
        // "philosophers-notes" in rawValue, and MasterClass is "classes101" rather than
        // "master-class".
        PlusOne -> "plus-ones"
        Note -> "philosophersnotes"
        MasterClass -> "classes101"
        Interview -> "interviews"
        CoachMastery -> "mastery-series-videos"
        LuminarySession -> "luminary-sessions"
        LiveCoaching -> "live-coachings"
        CoachTools -> "coaching-tools"
        CoachPractices -> "coach-practices"
        CoachTraining -> "coach-training-videos"
        else -> throw IllegalArgumentException("$this not implemented")
    }

    /**
     * The plural display name is defined for every kind, so this property never throws.
     */
    val pluralTitle: String get() = when (this) {
        // PlusOne's plural is "+1's", while title gives "Plus One" and singleTitle gives "+1".
        PlusOne -> "+1's"
        Note -> "PhilosophersNotes"
        MasterClass -> "MasterClasses"
        Interview -> "Interviews"
        Announcement -> "Announcements"
        // Display names do not follow the constant names: CoachMastery shows as "Coach Sessions"
        // and CoachPractices as "Mastery Practices".
        CoachMastery -> "Coach Sessions"
        LuminarySession -> "Luminary Sessions"
        LiveCoaching -> "Live Coaching"
        CoachTools -> "Coaching Tools"
        CoachPractices -> "Mastery Practices"
        CoachTraining -> "Coach Trainings"
    }

    /**
     * fromString maps every value here back to the same constant, so change both together.
     * LiveCoaching's value is "q-and-a", not derived from its name.
     */
    val rawValue: String get() = when (this) {
        // fromString also accepts spellings never produced here, such as "interviews",
        // "masterclass" and "coach-trainings". Only the values listed here are guaranteed to
        // round-trip.
        PlusOne -> "plus-one"
        Note -> "philosophers-notes"
        MasterClass -> "master-class"
        Interview -> "interview"
        Announcement -> "announcement"
        CoachMastery -> "coach-session"
        LuminarySession -> "luminary-session"
        LiveCoaching -> "q-and-a"
        CoachTools -> "coaching-tools"
        CoachPractices -> "coach-practice"
        CoachTraining -> "coach-training"
    }

    /**
     * Interview throws here, which is why fromSection has no branch for it.
     */
    fun getSection(): String = when (this) {
        // Section keys are camelCase. For Note and MasterClass they equal apiPathComponent, but
        // the session kinds differ, e.g. "masterySeriesVideos" here versus "mastery-series-videos"
        // as a path.
        PlusOne -> "plusOnes"
        Note -> "philosophersnotes"
        MasterClass -> "classes101"
        Announcement -> "announcements"
        // CoachMastery's section and path both name mastery series videos, while its rawValue is
        // "coach-session".
        CoachMastery -> "masterySeriesVideos"
        LuminarySession -> "luminarySessions"
        LiveCoaching -> "liveCoachings"
        CoachTools -> "coachingTools"
        CoachPractices -> "coachPractices"
        CoachTraining -> "coachTrainingVideos"
        else -> throw IllegalArgumentException("$this not implemented")
    }

    /**
     * Defined for every kind; title reuses it for all but three kinds.
     */
    val singleTitle: String get() = when (this) {
        PlusOne -> "+1"
        Note -> "PhilosophersNote"
        MasterClass -> "MasterClass"
        Interview -> "Interview"
        Announcement -> "Announcement"
        CoachMastery -> "Coach Session"
        LuminarySession -> "Luminary Session"
        LiveCoaching -> "Live Coaching"
        CoachTools -> "Coaching Tool"
        CoachPractices -> "Mastery Practice"
        CoachTraining -> "Coach Training"
    }

    /**
     * Only PlusOne, Note and MasterClass differ from singleTitle, e.g. PlusOne gives "Plus One"
     * here and "+1" there.
     */
    val title: String get() = when (this) {
        PlusOne -> "Plus One"
        Note -> "Philosophers Note"
        MasterClass -> "Master Class"
        // Every kind from Interview on simply reuses singleTitle, so changing singleTitle changes
        // title for those kinds too.
        Interview -> singleTitle
        Announcement -> singleTitle
        CoachMastery -> singleTitle
        LuminarySession -> singleTitle
        LiveCoaching -> singleTitle
        CoachTools -> singleTitle
        CoachPractices -> singleTitle
        CoachTraining -> singleTitle
    }

    /**
     * True for the six ModuleSession kinds. Announcement's null type compares unequal, so it gives
     * false.
     */
    fun isModuleSession(): Boolean = realmObjectType() == ModuleSession::class.java


    /**
     * Only the four kinds with a feed class are accepted; all others throw.
     */
    fun realmFeedObjectType(): Class<out RealmObject> = when (this) {
        // Unlike realmObjectType, this accepts Interview but rejects the six session kinds. So a
        // kind taken from the all list can still throw here.
        PlusOne -> PlusOneFeed::class.java
        Note -> NoteFeed::class.java
        MasterClass -> MasterClassFeed::class.java
        Interview -> InterviewFeed::class.java
        else -> throw IllegalArgumentException("Realm Feed for $this is not available")
    }

    /**
     * Announcement is the only kind with no stored class.
     */
    fun realmObjectType(): Class<out RealmObject>? = when (this) {
        // Qualified names keep these class references from resolving to the enum constants of the
        // same name.
        PlusOne -> me.optimize.data.model.PlusOne::class.java
        Note -> me.optimize.data.model.Note::class.java
        MasterClass -> me.optimize.data.model.MasterClass::class.java
        Interview -> me.optimize.data.model.Interview::class.java
        Announcement -> null
        CoachMastery -> ModuleSession::class.java
        LuminarySession -> ModuleSession::class.java
        LiveCoaching -> ModuleSession::class.java
        CoachTools -> ModuleSession::class.java
        CoachPractices -> ModuleSession::class.java
        CoachTraining -> ModuleSession::class.java
    }

    /**
     * Parses one API item and stores it. Announcement returns null here instead of
     * throwing.
     */
    fun createRealmObject(jsonElement: JsonElement, gson: Gson): RealmObject? = when (this) {
        // The element is turned back into a string and parsed with a TypeToken, so Gson sees the
        // generic payload type that erasure would otherwise drop.
        PlusOne -> gson.fromJson<PostPayload<PlusOnePayloadFields>>(
            jsonElement.toString(),
            PlusOneTypeToken().type
        ).let {
            // A payload that does not fit the token's type makes fromJson throw, so createOrUpdate
            // is never reached for that item.
            me.optimize.data.model.PlusOne.createOrUpdate(it)
        }
        Note -> gson.fromJson<PostPayload<PhilosophersNotePayloadFields>>(
            jsonElement.toString(),
            NoteTypeToken().type
        ).let {
            me.optimize.data.model.Note.createOrUpdate(it)
        }
        MasterClass -> gson.fromJson<PostPayload<MasterClassPayloadFields>>(
            jsonElement.toString(),
            MasterClassTypeToken().type
        ).let {
            me.optimize.data.model.MasterClass.createOrUpdate(it)
        }
        CoachMastery -> gson.fromJson<PostPayload<SessionPayload>>(
            jsonElement.toString(),
            ModuleSessionTypeToken().type
        ).let {
            // Passing this records which of the six session kinds the shared ModuleSession row
            // belongs to.
            ModuleSession.createOrUpdate(it, this)
        }
        LuminarySession -> gson.fromJson<PostPayload<SessionPayload>>(
            jsonElement.toString(),
            ModuleSessionTypeToken().type
        ).let {
            ModuleSession.createOrUpdate(it, this)
        }
        LiveCoaching -> gson.fromJson<PostPayload<SessionPayload>>(
            jsonElement.toString(),
            ModuleSessionTypeToken().type
        ).let {
            ModuleSession.createOrUpdate(it, this)
        }
        CoachTools -> gson.fromJson<PostPayload<SessionPayload>>(
            jsonElement.toString(),
            ModuleSessionTypeToken().type
        ).let {
            ModuleSession.createOrUpdate(it, this)
        }
        CoachPractices -> gson.fromJson<PostPayload<SessionPayload>>(
            jsonElement.toString(),
            ModuleSessionTypeToken().type
        ).let {
            ModuleSession.createOrUpdate(it, this)
        }
        CoachTraining -> gson.fromJson<PostPayload<SessionPayload>>(
            jsonElement.toString(),
            ModuleSessionTypeToken().type
        ).let {
            ModuleSession.createOrUpdate(it, this)
        }
        // Interview is fully handled here, unlike in getSection and apiDefaultOrder.
        Interview -> gson.fromJson<PostPayload<InterviewPayloadFields>>(
            jsonElement.toString(),
            InterviewTypeToken().type
        ).let {
            me.optimize.data.model.Interview.createOrUpdate(it)
        }
        else -> null
    }

    /**
     * Each list is built once and shared. Their order differs from declaration order, with
     * LiveCoaching last.
     */
    companion object {
        /**
         * Leaves out Interview and Announcement, whose apiPathComponent and apiDefaultOrder
         * throw, so every entry here can be fetched.
         */
        val all = listOf(
            PlusOne,
            Note,
            MasterClass,
            CoachMastery,
            LuminarySession,
            CoachTools,
            CoachPractices,
            CoachTraining,
            LiveCoaching
        )

        /**
         * Holds the same kinds, in the same order, as all, but is a separate list object.
         */
        val allForMyList = listOf(
            PlusOne,
            Note,
            MasterClass,
            CoachMastery,
            LuminarySession,
            CoachTools,
            CoachPractices,
            CoachTraining,
            LiveCoaching
        )

        /**
         * Only PlusOne, Note and MasterClass take part in search.
         */
        val allForSearch = listOf(
            PlusOne,
            Note,
            MasterClass
        )

        /**
         * Same three kinds as allForSearch and allForPack, each held in its own list.
         */
        val allForFeatured = listOf(
            PlusOne,
            Note,
            MasterClass
        )

        val allForPack = listOf(
            PlusOne,
            Note,
            MasterClass
        )

        /**
         * Matching ignores case. Lowercasing uses Locale.ROOT so the device locale (such as
         * Turkish dotted i) cannot change it. Singular and plural spellings are accepted, and null
         * or unknown input gives null.
         */
        fun fromString(value: String?): PostType? = when (value?.lowercase(Locale.ROOT)) {
            "interview", "interviews" -> Interview
            "announcement" -> Announcement
            "plus-one" -> PlusOne
            "philosophers-note", "philosophers-notes" -> Note
            "masterclass", "master-class" -> MasterClass
            "coach-session" -> CoachMastery
            "luminary-session" -> LuminarySession
            "q-and-a" -> LiveCoaching
            "coaching-tool", "coaching-tools" -> CoachTools
            "coach-practice", "coach-practices" -> CoachPractices
            "coach-training", "coach-trainings" -> CoachTraining
            else -> null
        }

        /**
         * Exact, case-sensitive match against getSection. Adding an Interview branch would throw
         * on every call that reaches it.
         */
        fun fromSection(section: String?): PostType? = when (section) {
            // Each branch calls getSection when it is tested, and the first equal string wins. All
            // ten section keys are distinct, and a null section matches none of them, giving null.
            PlusOne.getSection() -> PlusOne
            Note.getSection() -> Note
            MasterClass.getSection() -> MasterClass
            // Announcement has a section key, so it is recognised here even though
            // apiPathComponent throws for it.
            Announcement.getSection() -> Announcement

            CoachMastery.getSection() -> CoachMastery
            LiveCoaching.getSection() -> LiveCoaching
            LuminarySession.getSection() -> LuminarySession
            CoachTools.getSection() -> CoachTools
            CoachPractices.getSection() -> CoachPractices
            CoachTraining.getSection() -> CoachTraining
            else -> null
        }

    }

    /**
     * Subclassing TypeToken keeps the full generic argument at runtime for Gson.
     */
    class PlusOneTypeToken : TypeToken<PostPayload<PlusOnePayloadFields>>()
    class NoteTypeToken : TypeToken<PostPayload<PhilosophersNotePayloadFields>>()
    class MasterClassTypeToken : TypeToken<PostPayload<MasterClassPayloadFields>>()
    class InterviewTypeToken : TypeToken<PostPayload<InterviewPayloadFields>>()

    /**
     * One token serves all six session kinds, since they share the SessionPayload type.
     */
    class ModuleSessionTypeToken : TypeToken<PostPayload<SessionPayload>>()
}
