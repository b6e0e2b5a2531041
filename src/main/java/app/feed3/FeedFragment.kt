/*
 * Screen listing synced offline posts. setUpViews subscribes to the view model's feed stream on an
 * io thread and delivers states on the main thread to onSyncState. Feed states go to renderState,
 * which toggles the loading, empty and error views, hands rows to FeedAdapter and subscribes one
 * download-progress stream per post. ProgressUpdate states go straight to the adapter. renderState
 * does nothing until setUpListeners has stored the adapter, and both subscription groups end in
 * onDestroyView.
 */
package app.feed3

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.SyncFeedBinding
import app.sync.ContentSync
import api.getErrorDescription
import app.ui.util.DrawableImageSpan
import app.ui.util.TypefaceMetricSpan
import base.BaseFragment
import base.Injector
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import me.optimize.App
import me.optimize.R
import timber.log.Timber

class FeedFragment : BaseFragment<SyncViewModel, SyncFeedBinding>() {
    /**
     * Resolved lazily; the repository is first needed when createViewModelProvider builds the view
     * model factory.
     */
    private val repositoryLazy = lazy {
        Injector.builder().appComponent(App.appComponent)
            .build().userProvider
    }
    private val syncManagerLazy = lazy { App.appComponent.syncManager }
    private val syncManager get() = syncManagerLazy.value
    private val repository get() = repositoryLazy.value
    /**
     * Holds the feed stream subscription made in setUpViews.
     */
    private val subscriptions = CompositeDisposable()
    /**
     * Holds one download-progress subscription per post of the last non-empty feed.
     */
    private val postSubscriptions = CompositeDisposable()
    private var adapter: FeedAdapter? = null

    override fun createViewModel() = viewModelProvider.get(SyncViewModel::class.java)

    override fun readArguments(args: Bundle) {}

    override fun onResume() {
        super.onResume()

        // Asks for a mixed-feed refresh each time the screen comes back to the foreground.
        ContentSync.updateMixedFeed()
    }

    /**
     * The streams hold this fragment and its binding, so they end with the view; setUpViews
     * subscribes again for the next one.
     */
    override fun onDestroyView() {
        // clear rather than dispose keeps both containers usable, so the subscriptions made for
        // the next view can still be added.
        subscriptions.clear()
        postSubscriptions.clear()
        super.onDestroyView()
    }

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = SyncFeedBinding.inflate(inflater, container, false)

    override fun observeViewModel() {}

    override fun createViewModelProvider() =
        ViewModelProvider(this, SyncViewModel.Factory(repository))

    override fun setUpViews() {
        viewModel.syncedFeedObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSyncState(it) }, {
                // An RxJava stream ends after an error, so the loading view is hidden here and no
                // further feed states arrive until setUpViews subscribes again.
                onSyncState(FeedViewState.Feed(false))
                reportError(it)
            })
            .apply {
                subscriptions.add(this)
            }
    }

    override fun setUpListeners() {
        val binding = this.binding ?: return

        binding.apply {
            howToTextView.text = buildHowToText()
            howToPartTwoTextView.text = buildHowToPartTwo()
            crownImage.visibility = View.GONE
            membersOnlyText.visibility = View.GONE
        }

        // Kept in a field because renderState and onSyncState reach the adapter through it and do
        // nothing while it is null.
        val adapter = FeedAdapter(syncManager, requireContext()).apply {
            this@FeedFragment.adapter = this
        }
        val recyclerView = binding.recyclerView

        recyclerView.adapter = adapter

        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        val swipeCallback = adapter.swipeCallback
        // Attaching the helper is what lets the adapter's SwipeCallback receive swipes on this
        // list.
        ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView)
    }

    private fun buildHowToPartTwo(): SpannableString {
        val text = requireContext().resources.getString(R.string.sync_offline_how_to_part_two)
        val spannable = SpannableString(text)
        val brandonTextRegular = ResourcesCompat.getFont(requireContext(), R.font.brandon_text_regular)
        spannable.setSpan(
            TypefaceMetricSpan(brandonTextRegular),
            0,
            text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // If the icon resource cannot be loaded, the text comes back with only the font span.
        val drawable =
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_sync_offline_how_to_button)
                ?: return spannable
        drawable.setBounds(0, 20, drawable.intrinsicWidth, drawable.intrinsicHeight + 20)

        val imgSpan = DrawableImageSpan(
            requireContext(),
            R.drawable.ic_sync_offline_how_to_button
        )
        // The icon takes the single character at index 22, so the localized string must have at
        // least 23 characters or setSpan throws.
        spannable.setSpan(imgSpan, 22, 23, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        return spannable
    }

    private fun buildHowToText(): SpannableString {
        val text = requireContext().resources.getString(R.string.sync_offline_how_to)
        val spannable = SpannableString(text)
        val brandonTextRegular = ResourcesCompat.getFont(requireContext(), R.font.brandon_text_regular)
        spannable.setSpan(
            TypefaceMetricSpan(brandonTextRegular),
            0,
            text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_sync_blue)
            ?: return spannable
        // ImageSpan draws the drawable within its bounds, so they are set to its intrinsic size
        // before use.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)

        val imgSpan = ImageSpan(drawable, ImageSpan.ALIGN_BASELINE)
        // The icon takes the character at index 8 on the text baseline; the string needs at least
        // 9 characters.
        spannable.setSpan(imgSpan, 8, 9, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        return spannable
    }

    private fun renderState(state: FeedViewState.Feed) {
        val adapter = this.adapter ?: return

        val binding = this.binding ?: return
        // Exactly one branch runs: loading, empty or non-empty.
        if (state.isLoading) {
            binding.emptyContent.visibility = View.GONE
            binding.loadingView.visibility = View.VISIBLE
            binding.errorView.visibility = View.GONE
        } else if (!state.isLoading && state.feed.isEmpty()) {
            binding.loadingView.visibility = View.GONE
            binding.emptyContent.visibility = View.VISIBLE
            binding.errorView.visibility = View.GONE

            // The error text is shown only together with an empty feed; the non-empty branch hides
            // it.
            val e = state.error
            if (e != null) {
                binding.errorView.text =
                    resources.getString(R.string.loading_synced_content_failed, e.localizedMessage)
                binding.errorView.visibility = View.VISIBLE
            }
            // The empty list still goes to the adapter, so rows from an earlier state are cleared.
            adapter.updateFeed(state.feed)
        } else if (!state.isLoading && state.feed.isNotEmpty()) {
            binding.loadingView.visibility = View.GONE
            binding.emptyContent.visibility = View.GONE
            binding.errorView.visibility = View.GONE

            adapter.updateFeed(state.feed)

            // Old progress streams are dropped before new ones are made; a feed of three posts
            // leaves exactly three live progress subscriptions.
            postSubscriptions.clear()

            state.feed.forEach {
                viewModel.postDownloadProgress(it)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onSyncState(it) }, { reportError(it) })
                    .apply { postSubscriptions.add(this) }
            }
        }
    }

    /**
     * Feed states redraw the screen; ProgressUpdate states touch only the matching adapter row.
     */
    private fun onSyncState(state: FeedViewState) {
        Timber.d("Received state: $state")
        if (state is FeedViewState.Feed) {
            renderState(state)
        } else if (state is FeedViewState.ProgressUpdate) {
            adapter?.onSyncProgress(state)
        }
    }

    private fun reportError(e: Throwable) {
        val errorMessage = e.getErrorDescription()
        Timber.e("Error while attempting to load synced content, $errorMessage")

        // Error built from a cause takes the cause's toString as its message, so the text shown by
        // renderState is the exception class name followed by its message.
        val state = FeedViewState.Feed(isLoading = false, feed = listOf(), error = Error(e))

        renderState(state)
    }
}
