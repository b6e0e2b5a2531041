/*
 * Loads one note by post id and shows it as a sectioned list with in-list navigation. setUpViews
 * subscribes to the view model's loadNote stream. Each emitted state toggles the loading view,
 * builds a fresh ReadNoteAdapter when sections are present, or shows the error view. Taps in the
 * adapter emit positions that scrollToSection turns into a smooth scroll through a
 * TopSmoothScroller, which setUpListeners must create first. All subscriptions sit in one
 * CompositeDisposable that onDestroyView clears.
 */
package app.readnote

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import app.account.FeedRepository
import app.binding.ReadNoteBinding
import api.getErrorUserMessage
import logging.Logger
import base.BaseFragment
import base.Injector
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import me.optimize.App

class ReadNoteFragment : BaseFragment<ReadNoteViewModel, ReadNoteBinding>() {

    /**
     * Built on first access, which happens in createViewModelProvider.
     */
    private val feedRepository: FeedRepository by lazy {
        Injector.builder().appComponent(App.appComponent)
                .build()
                .feedRepository
    }

    private lateinit var readNoteAdapter: ReadNoteAdapter
    private val disposables = CompositeDisposable()
    /**
     * Stays empty until readArguments runs, and remains empty if the argument is missing.
     */
    private var postId: String = ""
    /**
     * Created in setUpListeners; a tap handled before that would hit an uninitialized lateinit
     * property.
     */
    private lateinit var smoothScroller: TopSmoothScroller

    override fun observeViewModel() {

    }

    private fun loadSections(sections: List<ReadNoteItem>) {
        // Every call makes a new adapter and a new clicks subscription. Earlier subscriptions stay
        // in disposables until onDestroyView clears them.
        readNoteAdapter = ReadNoteAdapter(sections, requireContext())

        binding?.recyclerView?.apply {
            adapter = readNoteAdapter
            layoutManager = LinearLayoutManager(context)
            visibility = View.VISIBLE
        }

        // Clicks emit the position to scroll to
        disposables.add(readNoteAdapter.getClicks()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { section -> scrollToSection(section) })
    }

    private fun scrollToSection(position: Int) {
        // TopSmoothScroller brings the emitted item to the top of the list.
        smoothScroller.targetPosition = position
        binding?.recyclerView?.layoutManager?.startSmoothScroll(smoothScroller)
    }

    override fun createViewModel()
            : ReadNoteViewModel = viewModelProvider.get(ReadNoteViewModel::class.java)

    override fun createViewModelProvider(): ViewModelProvider {
        val interactor = ReadNoteInteractor(requireContext())
        // The factory hands the repository and interactor to the view model, so ViewModelProvider
        // can build it with constructor arguments.
        val factory = ReadNoteViewModel.ReadNoteViewModelFactory(feedRepository, interactor)
        return ViewModelProvider(this, factory)
    }

    override fun inflateBinding(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): ReadNoteBinding = ReadNoteBinding.inflate(inflater, container, false)

    fun showViewState(viewState: ReadNoteViewState) {
        // Loading visibility follows each state, while an empty list leaves the current adapter in
        // place.
        binding?.loadingView?.visibility = if (viewState.loading) View.VISIBLE else View.GONE
        if (viewState.readNoteList.isNotEmpty()) {
            loadSections(viewState.readNoteList)
        }
        // The error is handled after the list, so a state carrying both ends with the list hidden
        // by showError.
        viewState.error?.let {
            showError(it)
        }
    }

    private fun showError(error: Throwable) {
        // Including postId in the log identifies which note failed; the binding then hides the
        // list and loading views and shows the error text.
        Logger.error("Error while attempting to load Philosopher's note $postId: ${error.getErrorUserMessage()}")
        binding?.apply {
            errorTextView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            loadingView.visibility = View.GONE
        }
    }

    override fun setUpViews() {
        // The error callback handles failures of the stream itself, which end the subscription.
        // Errors carried inside a view state arrive through showViewState instead.
        disposables.add(viewModel.loadNote(postId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { viewState -> showViewState(viewState) },
                        { error -> showError(error) }
                ))
    }

    override fun onDestroyView() {
        // setUpViews subscribes again when the view is recreated.
        disposables.clear()
        super.onDestroyView()
    }

    override fun setUpListeners() {
        smoothScroller = TopSmoothScroller(requireContext())

        // The list stays hidden while a note loads, until loadSections makes it visible.
        if (postId.isNotEmpty()) {
            binding?.recyclerView?.visibility = View.GONE
        }
    }

    override fun readArguments(args: Bundle) {
        // Reads the fragment's own arguments bundle and falls back to an empty id when the key is
        // absent.
        postId = arguments?.getString(POST_ID_KEY) ?: ""
    }

    companion object {
        private const val POST_ID_KEY = "post_id"
    }

    /**
     * SNAP_TO_START aligns the target's top with the list's top. A tapped entry's big idea, or row
     * 0, therefore lands at the top instead of merely scrolling into view.
     */
    class TopSmoothScroller(context: Context?) : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference(): Int {
            return SNAP_TO_START
        }
    }
}
