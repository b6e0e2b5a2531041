/*
 * Shows search results in a RecyclerView and reports progress in resultsCountTextView, driven by a
 * SearchViewModel scoped to the host activity. The fragment attaches itself as the view model's
 * Listener, so start, loaded and error callbacks for the first page update the status text, while
 * scrolling near the end asks for further pages. When state is saved, the term is stored and a
 * running request is cancelled; restoreState searches the term again.
 */
package app.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.account.FeedRepository
import app.auth.LoginDialogFragment
import app.binding.SearchResultsBinding
import app.feed2.EndlessScrollListener
import app.feed2.MixedFeedAdapter
import app.tabs.Listener
import base.BaseFragment
import base.Injector
import me.optimize.App
import me.optimize.R
import retrofit2.HttpException

class SearchFragment : BaseFragment<SearchViewModel, SearchResultsBinding>(), Listener {

    /**
     * Created in observeViewModel and null until then, so every use goes through a safe call.
     */
    private var adapter: MixedFeedAdapter? = null
    private var searchTerm: String? = null
    private var resumeSearch = false

    /**
     * Resolved once per fragment instance on first use, in createViewModelProvider, by building an
     * injector component from the app component.
     */
    private val feedRepository by lazy(FeedRepositoryProvider)


    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): SearchResultsBinding {
        return SearchResultsBinding.inflate(inflater, container, false)
    }


    /**
     * The view model calls this only when the first page fails, and it returns early when the
     * fragment has no context. A 403 HTTP response is taken as an authentication failure and opens
     * the login dialog after the message is shown.
     */
    override fun onError(e: Throwable) {
        val context = context ?: return
        binding?.resultsCountTextView?.text = resources.getString(R.string.search_failed, e.localizedMessage)
        val isAuthError = e is HttpException && e.code() == 403
        if (isAuthError) {
            LoginDialogFragment.show(parentFragmentManager, context)
        }
    }

    override fun onLoadStarted() {
        binding?.resultsCountTextView?.text = getString(R.string.search_loading)
    }

    /**
     * The adapter is refreshed before the count from the view model is shown with a plural string;
     * for example, a total of 1 selects the singular form.
     */
    override fun onSearchLoaded() {
        adapter?.refreshRealm()
        val total = viewModel.total
        binding?.resultsCountTextView?.text = resources.getQuantityString(R.plurals.search_result_count, total, total)
    }

    override fun createViewModelProvider(): ViewModelProvider {
        // The provider is keyed to the activity, so the view model and its paging state outlive
        // this fragment's view. The factory is used only when no instance exists yet.
        return ViewModelProvider(requireActivity(), SearchViewModel.SearchViewModelFactory(feedRepository))
    }

    override fun onDestroyView() {
        // The listener is dropped and the request cancelled before the binding goes away, so no
        // late callback writes to a destroyed view.
        viewModel.detachView()
        viewModel.cancelSearch()
        // Detaching the adapter closes its Realm.
        binding?.recyclerView?.adapter = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // A page cancelled when state was saved is asked for again if the screen was kept.
        if (resumeSearch) {
            resumeSearch = false
            viewModel.loadMore(SearchErrorHandler(this))
        }
        // Restores the count text when idle. With a total of zero, the text set earlier by
        // onLoadStarted or onError stays.
        val total = viewModel.total
        if (!viewModel.isLoading && total > 0) {
            binding?.resultsCountTextView?.text = resources.getQuantityString(R.plurals.search_result_count, total, total)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The term is saved so that restoreState can run the search again. The running request is
        // cancelled instead of being carried over; onResume asks for its page again.
        outState.putSerializable(SEARCH_TERM, viewModel.searchTerm)
        // The flag must be read before cancelSearch, because cancelSearch also clears isLoading.
        if (viewModel.isLoading) resumeSearch = true
        viewModel.cancelSearch()
    }

    override fun setUpViews() {
        viewModel.attachView(this)
        // The factory's term is searched once; a restored fragment searches its saved term instead.
        if (isFirstCreation) searchTerm?.let { viewModel.search(it) }
    }

    override fun readArguments(args: Bundle) {
        searchTerm = args.getString(SEARCH_TERM)
    }

    override fun restoreState(savedState: Bundle) {
        super.restoreState(savedState)
        if (savedState.containsKey(SEARCH_TERM)) {
            // A saved term starts a fresh search, which cancels any request and restarts paging
            // from page 1.
            val query = savedState.getString(SEARCH_TERM)
            if (query != null) {
                viewModel.search(query)
            }
        }
    }

    override fun observeViewModel() {
        activity?.let { activity ->
            adapter = MixedFeedAdapter(activity, viewModel)
            binding?.recyclerView?.adapter = adapter

            val layoutManager = LinearLayoutManager(activity)
            binding?.recyclerView?.layoutManager = layoutManager
            binding?.recyclerView?.addOnScrollListener(object : EndlessScrollListener(layoutManager) {
                override fun onLoadMore() {
                    // Scroll events are skipped while a page is in flight. A failed later page is
                    // reported to the adapter footer through SearchErrorHandler.
                    if (!viewModel.isLoading) {
                        viewModel.loadMore(SearchErrorHandler(this@SearchFragment))
                    }
                }
            })
        }
    }

    override fun createViewModel(): SearchViewModel = viewModelProvider.get(SearchViewModel::class.java)

    private object FeedRepositoryProvider : Function0<FeedRepository> {
        override fun invoke(): FeedRepository {
            return Injector.builder()
                    .appComponent(App.appComponent)
                    .build()
                    .feedRepository
        }
    }

    override fun setUpListeners() {
    }

    /**
     * Passed to loadMore so that failures of pages after the first, which never reach onError,
     * refresh the adapter footer.
     */
    private class SearchErrorHandler(private val fragment: SearchFragment) : Function1<Throwable, Unit> {
        override fun invoke(throwable: Throwable) {
            fragment.adapter?.refreshFooter()
        }
    }

    companion object {
        private const val SEARCH_TERM = "search_term"

        /**
         * A null term is stored as a null argument, so readArguments yields null and setUpViews
         * runs no search.
         */
        fun newInstance(searchTerm: String? = null) = SearchFragment().apply {
            arguments = Bundle().apply {
                putSerializable(SEARCH_TERM, searchTerm)
            }
        }
    }
}
