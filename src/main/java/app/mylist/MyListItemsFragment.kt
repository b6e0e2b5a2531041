/*
 * Shows the active items of one list filter from Realm in a paged, swipe-to-refresh list, with an
 * empty placeholder and a loading indicator. The filter is read from the arguments in onCreate.
 * onViewCreated then builds the Realm query, the adapter and the views, and onActivityCreated
 * starts the first load through the view model. Sync events are received only between onResume and
 * onPause, and drive the indicator, the refresh spinner and the placeholder. Adapter observers
 * keep the placeholder in step with the item count.
 */
package app.mylist

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.auth.LoginDialogFragment
import app.feed2.PaginationScrollListener
import api.getErrorUserMessage
import app.ui.util.SnackbarHelper
import eventbus.EventBus
import eventbus.registerSubscriber
import io.realm.Realm
import io.realm.Sort
import me.optimize.R
import me.optimize.data.model.MyList
import retrofit2.HttpException

class MyListItemsFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        /**
         * The filter is stored by its raw value under "my_list_filter", which is the key onCreate
         * reads it back from.
         */
        fun newInstance(filter: MyListFilter): MyListItemsFragment {
            val fragment = MyListItemsFragment()
            val args = Bundle()
            args.putString("my_list_filter", filter.rawValue)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var realm: Realm
    private lateinit var viewModel: MyListItemsViewModel
    private lateinit var adapter: MyListAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var loadingView: ProgressBar
    private lateinit var emptyPlaceholderView: RelativeLayout
    private lateinit var emptyPlaceholderTitle: TextView
    private lateinit var emptyPlaceholderSubtitle: TextView

    /**
     * Stays null until onCreate parses the arguments. onViewCreated, onActivityCreated and
     * onRefresh return early while it is null, and event handlers compare incoming events against
     * it.
     */
    private var filter: MyListFilter? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // Turns the raw value written by newInstance back into a filter.
            filter = MyListFilter.fromRawValue(it.getString("my_list_filter") ?: "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_mylist_items, container, false)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Drops the view model's pending subscriptions; loadItems also clears them before it
        // starts a new fetch.
        viewModel.clearSubscriptions()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = context ?: return
        val filter = this.filter ?: return

        realm = Realm.getDefaultInstance()
        viewModel = ViewModelProvider(this).get(MyListItemsViewModel::class.java)
        // A Realm result set of the active rows for this filter's handle, newest modifiedDate
        // first. The repository's replaceListItems gives earlier items later dates, so this order
        // matches the order of the list it received.
        val results = realm.where(MyList::class.java)
                .equalTo("listHandle", filter.handle)
                .equalTo("isActive", true)
                .sort("modifiedDate", Sort.DESCENDING)
                .findAll()

        adapter = MyListAdapter(results, filter, context, viewModel)
        // Stable ids require the adapter to return a fixed id per row.
        adapter.setHasStableIds(true)

        loadingView = view.findViewById(R.id.loadingView)
        emptyPlaceholderView = view.findViewById(R.id.emptyPlaceholderView)

        emptyPlaceholderTitle = view.findViewById(R.id.title)
        // Both placeholder texts are formatted with the filter's verb string.
        emptyPlaceholderTitle.text = context.getString(R.string.my_list_no_content_yet, context.getString(filter.verbRes))
        emptyPlaceholderSubtitle = view.findViewById(R.id.subtitle)
        emptyPlaceholderSubtitle.text = context.getString(R.string.my_list_needed_action, context.getString(filter.verbRes))

        recyclerView = view.findViewById(R.id.recyclerView)
        refreshLayout = view.findViewById(R.id.contentView)
        refreshLayout.setOnRefreshListener(this)
        recyclerView.setAdapter(adapter)
        linearLayoutManager = LinearLayoutManager(context)
        recyclerView.setLayoutManager(linearLayoutManager)

        recyclerView.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // More pages are requested only past ten items. At 8 items, scrolling to the end
                // fetches nothing; at 25 items, fetchPage gets 25 as its count. The empty handler
                // means paging errors are not shown.
                if (totalItemsCount > 10) {
                    viewModel.fetchPage(filter, totalItemsCount) {}
                }
            }
        })

        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                checkIfEmpty()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                checkIfEmpty()
                // An insert at position 0 is a new newest item, so the list scrolls to the top to
                // show it.
                if (positionStart == 0) {
                    recyclerView.layoutManager?.scrollToPosition(0)
                }
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                checkIfEmpty()
            }
        })

        // The indicator is hidden here only when no sync is running for this filter.
        // MyListSyncStart (the sync start event) shows it again later.
        if (!MyListSyncManager.sharedInstance.isSyncRunning(filter)) {
            loadingView.visibility = View.GONE
        }

        // Sets the placeholder from the rows already in Realm, before any fetch or sync event
        // arrives.
        checkIfEmpty()
    }

    private fun checkIfEmpty() {
        // The placeholder is shown only when the adapter has zero items and is hidden otherwise.
        emptyPlaceholderView.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    override fun onRefresh() {
        // Pull-to-refresh starts a sync. The spinner is stopped by onFetchSucceeded or
        // onFetchFailed when the event carries this same filter.
        MyListSyncManager.sharedInstance.syncMyList(this.filter ?: return)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val filter = this.filter ?: return
        viewModel = ViewModelProvider(this).get(MyListItemsViewModel::class.java)
        // The handler hides the indicator, stops the spinner and rechecks the placeholder. A 403
        // response also opens the login dialog, but only while the fragment still has a context.
        viewModel.loadItems(filter) { throwable ->
            loadingView.visibility = View.GONE
            refreshLayout.isRefreshing = false
            checkIfEmpty()
            if (throwable is HttpException && throwable.code() == 403 && context != null) {
                LoginDialogFragment.show(parentFragmentManager, requireContext())
            }
        }
    }

    override fun onPause() {
        // Paired with the registerSubscriber(this) calls in onResume. Events are therefore handled
        // only while resumed, and an event sent while paused leaves the indicators as they were.
        EventBus.unregister(this)

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        EventBus.eventSubject.ofType(MyListSyncStart::class.java).subscribe { event -> this.onFetchStarted(event) }.registerSubscriber(this)

        EventBus.eventSubject.ofType(MyListSyncFailure::class.java).subscribe { event -> this.onFetchFailed(event) }.registerSubscriber(this)

        EventBus.eventSubject.ofType(MyListSyncSuccess::class.java).subscribe { event -> this.onFetchSucceeded(event) }.registerSubscriber(this)
    }

    private fun onFetchStarted(event: MyListSyncStart) {
        // Ignores events for other filters and any event that arrives after the view, and the
        // views bound to it, are gone.
        if (view == null || event.myListFilter != filter) return

        // Shows the indicator again, since onViewCreated may have hidden it.
        loadingView.visibility = View.VISIBLE
        SnackbarHelper.showSnackbar(requireView(), "Syncing")
    }

    private fun onFetchFailed(event: MyListSyncFailure) {
        if (view == null || event.myListFilter != filter) return

        refreshLayout.isRefreshing = false
        loadingView.visibility = View.GONE
        checkIfEmpty()

        val error = event.error
        // The user message comes from the error itself. A 403 below also asks the user to log in.
        SnackbarHelper.showError(requireContext(), requireView(), "Sync failed: ${error.getErrorUserMessage()}")

        if (error is HttpException && error.code() == 403) {
            LoginDialogFragment.show(parentFragmentManager, requireContext())
        }
    }

    /**
     * A finished sync ends both the indicator and the spinner. The rows themselves arrive through
     * the Realm results feeding the adapter.
     */
    private fun onFetchSucceeded(event: MyListSyncSuccess) {
        if (view == null || event.myListFilter != filter) return

        refreshLayout.isRefreshing = false
        loadingView.visibility = View.GONE
        checkIfEmpty()
    }
}
