/*
 * Turns typed analytics events into Firebase Analytics logs. Each AnalyticsEvent subtype maps to
 * an event name and to a lambda that fills a ParametersBuilder, and track combines the two into
 * one logEvent call. PlayerState values travel inside video and audio events and reach Firebase
 * only as their text form. One shared instance lives in the companion object, and init must set it
 * before sharedInstance is read.
 */
package app.tracking

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import app.mylist.MyListFilter
import me.optimize.data.model.ContentType
import me.optimize.data.model.OrderOption

class AnalyticsTracker(private val firebaseAnalytics: FirebaseAnalytics) {

    /**
     * The toString when is an expression over a sealed class, so it must stay exhaustive: a new
     * state fails to compile until it gets its own text.
     */
    sealed class PlayerState {
        object Pause : PlayerState()
        object Playing : PlayerState()
        class Progress protected constructor() : PlayerState() {
            var progress: Float = 0f
                private set
        }
        object Error : PlayerState()
        /**
         * The result is sent as video_action or audio_action, so a Progress of 0.5 sends
         * "0.5 progress".
         */
        override fun toString() = when (this) {
            is Pause -> "pause"
            is Playing -> "playing"
            is Progress -> "$progress progress"
            is Error -> "error"
        }
    }

    /**
     * Each subtype needs a branch in both name and bundleConfig. Both whens are exhaustive
     * expressions, so a new subtype fails to compile until both are extended.
     */
    sealed class AnalyticsEvent {
        object AppLaunch : AnalyticsEvent()
        object Login : AnalyticsEvent()
        class SignUp(val success: Boolean) : AnalyticsEvent()
        class SearchResults(val searchTerm: String) : AnalyticsEvent()
        class Share(val medium: String) : AnalyticsEvent()
        class SyncListAction(val identifier: String) : AnalyticsEvent()
        class ScrollDepth protected constructor() : AnalyticsEvent() {
            var percentScrolled: Double = 0.0
                private set
        }
        class LinkExternal(val url: String) : AnalyticsEvent()
        class SortOrder(val orderOption: OrderOption) : AnalyticsEvent()
        class MyListAction(
            val myListAction: MyListFilter,
            val status: Boolean,
            val identifier: String
        ) : AnalyticsEvent()

        class MediaAction(
            val mediaAction: ContentType,
            val status: Boolean,
            val identifier: String
        ) : AnalyticsEvent()

        class VideoAction(
            val action: PlayerState,
            val title: String
        ) : AnalyticsEvent()

        class AudioAction(
            val action: PlayerState,
            val title: String
        ) : AnalyticsEvent()

        /**
         * Most names are fixed strings. MyListAction and MediaAction append the rawValue of their
         * filter or content type, so a filter whose rawValue is "saved" gives
         * "user_behavior_list_action_saved".
         */
        val name get() = when (this) {
            is AppLaunch -> "app_launch"
            is Login -> "login"
            is SignUp -> "sign_up"
            is SearchResults -> "view_search_results"
            is Share -> "share"
            is SyncListAction -> "user_behavior_sync"
            is ScrollDepth -> "user_behavior_scroll"
            is LinkExternal -> "user_behavior_link_external"
            is MyListAction -> "user_behavior_list_action_${myListAction.rawValue}"
            is MediaAction -> "user_behavior_engagement_${mediaAction.rawValue}"
            is VideoAction -> "user_behavior_video"
            is AudioAction -> "user_behavior_audio"
            is SortOrder -> "user_behavior_sort"
        }

        /**
         * Each branch passes its keys and values to the builder, with booleans sent as 1L or 0L. Login
         * passes nothing.
         */
        val bundleConfig: (ParametersBuilder) -> Unit
            get() = when (this) {
                is SignUp -> { { builder -> builder.param("success", if (success) 1L else 0L) } }
                is SearchResults -> { { builder -> builder.param("search_term", searchTerm) } }
                is Share -> { { builder -> builder.param("medium", medium) } }
                is SyncListAction -> { { builder -> builder.param("list_action_content", identifier) } }
                is LinkExternal -> { { builder -> builder.param("click_url", url) } }
                is AppLaunch -> { { } }
                is Login -> { { } }
                is MyListAction -> {
                    { builder ->
                        builder.param("list_action_status", if (status) 1L else 0L)
                        builder.param("list_action_content", identifier)
                    }
                }
                is ScrollDepth -> { { builder -> builder.param("percent_scrolled", percentScrolled) } }
                is VideoAction -> {
                    { builder ->
                        builder.param("video_action", action.toString())
                        builder.param("video_title", title)
                    }
                }
                is AudioAction -> {
                    { builder ->
                        builder.param("audio_action", action.toString())
                        builder.param("audio_title", title)
                    }
                }
                is MediaAction -> {
                    { builder ->
                        builder.param("list_action_status", if (status) 1L else 0L)
                        // MediaAction writes the same two keys as MyListAction, so only the event
                        // name built in name tells the two apart in the logged data.
                        builder.param("list_action_content", identifier)
                    }
                }
                is SortOrder -> { { builder -> builder.param("sort_setting", orderOption.field.attributeName) } }
            }
    }

    /**
     * A new builder is built on every call, so one event's parameters never carry into the next.
     */
    fun track(event: AnalyticsEvent) {
        val name = event.name
        val config = event.bundleConfig
        val builder = ParametersBuilder()
        // The lambda must fill the builder before its bundle is read. AppLaunch and Login add
        // nothing, so they log with an empty bundle.
        config.invoke(builder)
        firebaseAnalytics.logEvent(name, builder.bundle)
    }

    companion object {
        /**
         * Reading this before init runs throws UninitializedPropertyAccessException, so init must
         * come first.
         */
        lateinit var sharedInstance: AnalyticsTracker

        /**
         * A second call replaces the shared instance, while holders of the earlier reference keep
         * using the old tracker.
         */
        fun init(firebaseAnalytics: FirebaseAnalytics) {
            sharedInstance = AnalyticsTracker(firebaseAnalytics)
        }
    }
}
