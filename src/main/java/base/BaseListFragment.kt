/*
 * Sets up a feed-style list screen on top of the view-model fragment base. It inflates the feed
 * binding and gives the recycler view a vertical linear layout. It makes the subclass the
 * pull-to-refresh listener and calls the subclass's loadMore each time the pagination listener
 * asks for another page. The layout manager is created in onViewCreated before the scroll listener
 * is added, because that listener takes it with a non-null assertion.
 */
package base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.feed2.PaginationScrollListener
import app.binding.FragmentFeedBinding
import me.optimize.sidebar.SidebarActivity
import logging.Logger

abstract class BaseListFragment<T : ViewModel> :
    BaseFragment<T, FragmentFeedBinding>(),
    SwipeRefreshLayout.OnRefreshListener {

    private var layoutManager: LinearLayoutManager? = null

    fun setRefreshing(refreshing: Boolean) {

    }

    protected abstract fun loadMore()

    /**
     * Runs after onCreateView has stored the binding, so the view lookups here find the inflated
     * feed layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        retainInstance = true

        (activity as? SidebarActivity)?.onListFragmentViewCreated()

        layoutManager = LinearLayoutManager(context)
        binding?.recyclerView?.layoutManager = layoutManager

        binding?.refreshLayout?.setOnRefreshListener(this)
        binding?.recyclerView?.addOnScrollListener(object :
            PaginationScrollListener(layoutManager!!) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                Logger.debug("Fetching more data...")
                loadMore()
            }
        })
    }

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): FragmentFeedBinding {
        return FragmentFeedBinding.inflate(inflater, container, false)
    }
}
