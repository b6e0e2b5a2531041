/*
 * Defines the common contract for a paged feed view model. Subclasses supply the adapter and the
 * page loading, while this base holds the attached Listener, an order filter and one
 * CompositeDisposable for in-flight requests. A screen attaches its Listener, asks for an adapter,
 * then calls loadFirstPage, which always becomes loadPage(1). view is null before attachView and
 * after detachView, so subclasses reach it through safe calls and drop updates while detached. The
 * nested factory picks the concrete subclass from the source value it was built with.
 */
package app.feed2

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.account.AccountRepository
import app.account.FeedRepository
import app.features.FeatureManager
import app.sync.SyncManager
import app.tabs.Listener
import io.reactivex.disposables.CompositeDisposable
import me.optimize.data.model.FeedType
import me.optimize.data.model.OrderOption
import me.optimize.data.model.PostType

abstract class BaseFeedViewModel : ViewModel() {
    val disposables = CompositeDisposable()
    var view: Listener? = null
        private set
    var feedFilter: OrderOption? = null

    abstract fun createAdapter(context: Context, contentSyncManager: SyncManager): RecyclerView.Adapter<RecyclerView.ViewHolder>?

    abstract fun loadPage(page: Int)

    abstract fun loadNextPage()

    abstract fun hasItems(): Boolean

    abstract fun hasNextPage(): Boolean

    fun attachView(view: Listener) {
        this.view = view
    }

    fun detachView() {
        view = null
    }

    fun loadFirstPage() {
        loadPage(1)
    }

    fun disposeRequests() {
        // clear disposes every pending subscription but leaves the container usable, so later
        // loads can still add to it.
        disposables.clear()
    }

    class ViewModelFactory(
        private val source: Any?, // PostType or FeedType
        private val dataProvider: FeedRepository,
        private val userProvider: AccountRepository,
        private val featuresManager: FeatureManager
    ) : ViewModelProvider.NewInstanceFactory() {

        /**
         * PostType gives PostFeedPresenter, FeedType.Announcements gives SearchFeedPresenter,
         * FeedType.Featured gives FeaturedPostsViewModel, and other FeedTypes give
         * MixedFeedPresenter. The cast to T is unchecked, so modelClass must
         * match.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Announcements and Featured are singled out before the general FeedType branch; any
            // other FeedType reaches MixedFeedPresenter.
            return when (source) {
                is PostType -> {
                    PostFeedPresenter(source, dataProvider, userProvider, featuresManager)
                }
                is FeedType -> {
                    if (source is FeedType.Announcements) {
                        SearchFeedPresenter(dataProvider, userProvider)
                        // search view model
                    }
                    else if (source is FeedType.Featured) {
                        FeaturedPostsViewModel(dataProvider, userProvider)
                    } else {
                        MixedFeedPresenter(source, dataProvider, userProvider)
                    }
                }
                else -> {
                    // Any other source, null included, fails here rather than producing a model.
                    throw IllegalArgumentException("Type not expected: $source")
                }
            } as T
        }
    }
}
