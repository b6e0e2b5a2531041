/*
 * Shows a paged list of posts whose kind comes from the "feed_type" argument, with an optional
 * "order_option" that becomes the view model's filter. The base list fragment drives the steps:
 * readArguments fills feedType and orderOption, createViewModelProvider hands them to the factory,
 * and observeViewModel builds the adapter and decides whether to load page 1. The view model calls
 * back into onLoadStarted, onRequestComplete and onError, which toggle the loading view, the
 * pull-to-refresh spinner and the footer progress, or open the login dialog. A default Realm is
 * opened in setUpListeners and closed in onDestroyView, after the adapter is detached.
 */
package app.feed2

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import retrofit2.HttpException
import app.auth.LoginDialogFragment
import app.account.AccountRepository
import app.account.FeedRepository
import app.features.FeatureManager
import app.sync.SyncManager
import base.BaseListFragment
import base.Injector
import app.tabs.Listener
import me.optimize.App
import me.optimize.data.model.FeedType
import me.optimize.data.model.OrderOption
import me.optimize.data.model.PostType
import logging.Logger

/**
 * The feed shown depends on the "feed_type" argument, which may hold a FeedType or a
 * PostType; the view model factory resolves it.
 */
open class FeedFragment: BaseListFragment<BaseFeedViewModel>(), Listener
{
    // Each builder stores the feed kind under "feed_type", the key that readArguments reads back.
    companion object Factory
    {
        fun newTagInstance(tagName: String): FeedFragment
        {
            val fragment = FeedFragment()
            val bundle = Bundle()
            bundle.putSerializable("feed_type", FeedType.Tag(tagName))
            fragment.arguments = bundle
            return fragment
        }

        fun newMixedInstance(mixedFeedType: FeedType): FeedFragment
        {
            val fragment = FeedFragment()
            val bundle = Bundle()
            bundle.putSerializable("feed_type", mixedFeedType)
            fragment.arguments = bundle
            return fragment
        }

        // The "order_option" key is written even when orderOption is null, so readArguments finds
        // the key and sets a null order.
        fun newInstance(postType: PostType,
                        orderOption: OrderOption? = null): FeedFragment {
            val fragment = FeedFragment()
            val bundle = Bundle()
            bundle.putSerializable("feed_type", postType)
            bundle.putSerializable("order_option", orderOption)
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var realm: Realm
    private var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null

    private var feedType: Any? = null
    private var orderOption: OrderOption? = null

    // Each dependency is built on first access, not when the fragment is constructed.
    private val dataProviderLazy = lazy { Injector.builder()
            .appComponent(App.appComponent)
            .build()
            .feedRepository }

    private val userProviderLazy = lazy { Injector.builder()
            .appComponent(App.appComponent)
            .build()
            .userProvider }

    private val featuresManagerLazy = lazy { App
            .appComponent
            .featureManager }

    private val contentSyncManagerLazy = lazy { App
            .appComponent
            .syncManager }

    private val contentSyncManager: SyncManager
        get() = contentSyncManagerLazy.value

    protected val dataProvider: FeedRepository
        get() = dataProviderLazy.value

    protected val featuresManager: FeatureManager
        get() = featuresManagerLazy.value

    protected val userProvider: AccountRepository
        get() = userProviderLazy.value

    override fun createViewModel(): BaseFeedViewModel = viewModelProvider.get(BaseFeedViewModel::class.java)

    // Only an HTTP 403 opens the login dialog; every other error is dropped here, and nothing
    // happens once the fragment has no context.
    override fun onError(e: Throwable)
    {
        val ctx = context ?: return
        if (e is HttpException && e.code() == 403)
            LoginDialogFragment.show(parentFragmentManager, ctx)
    }

    // The full-screen loading view is hidden when a load starts with items already present, so it
    // shows only while the first page is awaited.
    override fun onLoadStarted()
    {
        val firstPageAdded = viewModel.hasItems()
        if (firstPageAdded)
            binding?.loadingView?.visibility = View.INVISIBLE
    }

    override fun onRefresh()
    {
        binding?.refreshLayout?.isRefreshing = false
        viewModel.loadFirstPage()
    }

    // Resets every progress indicator, including the footer spinner that loadMore turns on,
    // whether the request succeeded or failed.
    override fun onRequestComplete()
    {
        Logger.debug("Notifying request complete")
        setRefreshing(false)
        binding?.refreshLayout?.isRefreshing = false
        binding?.loadingView?.visibility = View.INVISIBLE
        (adapter as? FeedAdapter)?.showProgress = false
    }

    override fun readArguments(args: Bundle)
    {
        feedType = args.get("feed_type")
        // Without the key, orderOption keeps its null default.
        if (args.containsKey("order_option"))
            orderOption = args.get("order_option") as? OrderOption
    }

    override fun createViewModelProvider(): ViewModelProvider
    {
        val factory = BaseFeedViewModel.ViewModelFactory(
                source = feedType,
                dataProvider = dataProvider,
                userProvider = userProvider,
                featuresManager = featuresManager)
        return ViewModelProvider(this, factory)
    }

    override fun onDestroyView()
    {
        // Callbacks are cut and pending requests disposed first, so no result reaches views that
        // are being torn down.
        viewModel.detachView()
        viewModel.disposeRequests()
        // Detaching the adapter lets it close what it holds open.
        binding?.recyclerView?.adapter = null
        // The Realm opened in setUpListeners is closed only after the adapter has been detached.
        realm.close()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        // The current filter is saved under the argument's key, so restoreState reads it back the
        // same way.
        outState.putSerializable("order_option", viewModel.feedFilter)
        // Pending requests are disposed as well, so in-flight loads are dropped when state is
        // saved.
        viewModel.disposeRequests()
    }

    override fun restoreState(state: Bundle)
    {
        super.restoreState(state)
        if (state.containsKey("order_option"))
            viewModel.feedFilter = state.getSerializable("order_option") as? OrderOption
    }

    override fun setUpViews()
    {
        viewModel.attachView(this)
    }

    override fun setUpListeners()
    {
        realm = Realm.getDefaultInstance()
    }

    override fun observeViewModel()
    {
        // A new adapter is built each time the view is created, from the view model's retained
        // data.
        adapter = viewModel.createAdapter(requireContext(), contentSyncManager)

        if (viewModel.hasItems())
            binding?.loadingView?.visibility = View.INVISIBLE

        // Stable ids must be set before any observer is registered, or RecyclerView throws.
        adapter?.setHasStableIds(true)

        adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int)
            {
                // When items land at position 0, such as a reloaded first page, the list jumps
                // back to the top.
                if (positionStart == 0)
                    binding?.recyclerView?.layoutManager?.scrollToPosition(0)
            }
        })

        binding?.recyclerView?.adapter = adapter
        binding?.refreshLayout?.isRefreshing = false

        // On first creation, page 1 is always loaded, in the argument's order. Otherwise the feed
        // reloads only when the argument's order differs from the view model's filter; if not, the
        // retained data is kept.
        when {
            isFirstCreation -> { viewModel.feedFilter = orderOption; viewModel.loadFirstPage() }
            // Example: the argument holds no order while the view model's filter holds one; they
            // differ, so the filter is set to null and page 1 reloads with the spinner shown.
            viewModel.feedFilter != orderOption -> {
                viewModel.feedFilter = orderOption
                viewModel.loadFirstPage()
                binding?.refreshLayout?.isRefreshing = true
            }
        }
    }

    override fun loadMore()
    {
        // Nothing happens once the view model reports no further page; otherwise the refresh state
        // and the footer spinner of a FeedAdapter are turned on.
        if (!viewModel.hasNextPage())
            return
        setRefreshing(true)
        (adapter as? FeedAdapter)?.showProgress = true
        // In the post presenter, loadNextPage requests the page after the loaded ones.
        viewModel.loadNextPage()
    }
}
