package app.feed2

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class EndlessScrollListener(private var layoutManager: LinearLayoutManager): RecyclerView.OnScrollListener()
{
    abstract fun onLoadMore()

    /** number of items before the end of the list at which more items are requested
     */
    private var visibleThreshold = 10

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int)
    {
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        val totalItemCount = layoutManager.itemCount

        //improve by making boolean to prevent multiple calls
        if (lastVisibleItem + visibleThreshold > totalItemCount)
            onLoadMore()
    }
}
