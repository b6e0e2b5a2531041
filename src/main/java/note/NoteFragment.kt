/*
 * Shows one note's detail screen. It reads the note from the default Realm by the id in the
 * arguments and fetches it through PostDetailViewModel when it is not stored. loadNote is the hub:
 * observeViewModel calls it first, the view model's content callback calls it again after a
 * successful fetch, and the reload button calls it after a failure. A found note is kept in the
 * note field, which both bindActions and populateViews read, so they only act after loadNote has
 * set it. A live query keeps the sync button on the note's download status between onResume and
 * onPause.
 */
package note

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import api.getErrorDescription
import api.getErrorUserMessage
import app.auth.LoginDialogFragment
import app.binding.FragmentDetailNoteBinding
import app.feed2.PostViewBinder
import app.launch.NoteLauncher
import app.mylist.MyListButtonBinder
import app.mylist.MyListItemsViewModel
import app.postdetail.PostDetailViewModel
import app.sync.PostNavigator
import app.tracking.Clock
import base.BaseFragment
import base.Injector
import com.squareup.picasso.Picasso
import io.reactivex.disposables.Disposable
import io.realm.Realm
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import logging.Logger
import me.TagViewFactory
import me.optimize.App
import me.optimize.R
import me.optimize.data.model.DownloadStatus
import me.optimize.data.model.Note
import me.optimize.data.model.PostType
import me.optimize.post.LoadState
import retrofit2.HttpException

/**
 * Detail screen of a PhilosophersNote (argument "post_id"): the stored note, or the note fetched
 * and stored first, with its read/listen/watch actions (NoteLauncher), the book and author links,
 * its tags, the list buttons and the sync button.
 */
class NoteFragment : BaseFragment<PostDetailViewModel, FragmentDetailNoteBinding>() {

    /**
     * Every query in this class goes through this one instance, so it must be open whenever
     * loadNote or the status query runs.
     */
    private lateinit var realm: Realm
    /**
     * Subscription to the note's download status; a new one is made in each onResume and disposed
     * in onPause, so no update reaches the button while paused.
     */
    private var disposable: Disposable? = null
    /**
     * The note last found by loadNote; while it is null, bindActions and populateViews return
     * without doing anything.
     */
    private var note: Note? = null

    private lateinit var myListItemViewModel: MyListItemsViewModel
    /**
     * Set in onCreate from the "post_id" argument, or the empty string when that argument is
     * absent; both Realm queries and the fetch use it.
     */
    private lateinit var noteId: String

    /**
     * Lazy, so the app component's sync manager is first read when the sync button is tapped.
     */
    private val syncManager by lazy { App.appComponent.syncManager }

    override fun createViewModel(): PostDetailViewModel {
        return viewModelProvider.get(PostDetailViewModel::class.java)
    }

    override fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): FragmentDetailNoteBinding {
        return FragmentDetailNoteBinding.inflate(inflater, parent, false)
    }

    override fun readArguments(args: Bundle) {
    }

    override fun createViewModelProvider(): ViewModelProvider {
        // The view model factory takes the feed repository and user provider from an injector
        // built over the app component.
        val injector = Injector.builder().appComponent(App.appComponent).build()
        return ViewModelProvider(this, PostDetailViewModel.Factory(injector.feedRepository, injector.userProvider))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()
        noteId = arguments?.getString("post_id") ?: ""
    }

    override fun onDestroyView() {
        viewModel.clearCallbacks()
        viewModel.clearDisposables()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Balances the getDefaultInstance call in onCreate; a view rebuilt from the back stack
        // still reads this Realm.
        realm.close()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        disposable?.dispose()
    }

    override fun onResume() {
        super.onResume()
        if (realm.isInTransaction) realm.commitTransaction()

        // Keeps the sync button's text and icon on the note's download status.
        disposable = realm.where(Note::class.java)
            .equalTo("id", noteId)
            .findAllAsync()
            .asFlowable()
            .filter { it.isLoaded }
            .toObservable()
            .subscribe({ results ->
                val note = results.firstOrNull() ?: return@subscribe
                // The flowable emits again whenever the query's results change, so download
                // progress keeps reaching the button while resumed; with no stored note the line
                // above returns and the button is left as it is.
                updateDownloadStatus(note.downloadStatus, note.downloadProgress)
            }) { error ->
                Logger.error("Sync Observer failed: ${error.getErrorDescription()}")
            }
    }

    override fun setUpListeners() {
    }

    override fun setUpViews() {
        // A null error means the fetch stored the note, so loadNote now finds it in Realm; an
        // error shows the failed state, and a 403 also opens the login dialog, but only while the
        // fragment still has a context.
        viewModel.setContentCallback { err ->
            if (err == null) {
                loadNote()
            } else {
                val context = context ?: return@setContentCallback
                updateViewState(LoadState.Failed, err)
                if (err is HttpException && err.code() == 403) LoginDialogFragment.show(parentFragmentManager, context)
            }
        }
        // Retries the whole lookup: a note stored in the meantime shows at once, otherwise a new
        // fetch starts.
        binding?.reloadButton?.setOnClickListener {
            loadNote()
        }
    }

    override fun observeViewModel() {
        // Created before loadNote because bindActions hands it to MyListButtonBinder.
        myListItemViewModel = ViewModelProvider(this).get(MyListItemsViewModel::class.java)
        loadNote()
    }

    private fun bindActions() {
        val binding = binding ?: return
        val note = note ?: return
        // Read once, when the actions are bound; a later login changes the launch calls only after
        // bindActions runs again.
        val hasAccess = viewModel.isLoggedIn()
        binding.readButton.setOnClickListener {
            // Each handler returns without acting if the fragment has no context at tap time.
            NoteLauncher.instance.readNote(note, hasAccess, context ?: return@setOnClickListener)
        }
        binding.listenButton.setOnClickListener {
            NoteLauncher.instance.playAudio(note, hasAccess, context ?: return@setOnClickListener)
        }
        binding.watchButton.setOnClickListener {
            NoteLauncher.instance.playVideo(note, hasAccess, context ?: return@setOnClickListener)
        }
        binding.getButton.setOnClickListener {
            Clock.track(note.amazonURL, context ?: return@setOnClickListener)
        }
        binding.connectButton.setOnClickListener {
            Clock.track(note.primaryAuthor.connectURL, context ?: return@setOnClickListener)
        }
        binding.syncButton.setOnClickListener {
            PostNavigator.handleSyncTap(note, syncManager, context ?: return@setOnClickListener)
        }

        // Uses requireContext, unlike the click handlers, so this call needs the fragment to be
        // attached when bindActions runs.
        MyListButtonBinder.bind(
            post = note,
            context = requireContext(),
            viewModel = myListItemViewModel,
            favoriteButton = binding.favoriteButton,
            completeButton = binding.completeButton,
            saveButton = binding.saveButton,
            progressBar = binding.myListLoadingView
        )
    }

    /**
     * The stored note is shown at once; without one the note is fetched, and the content callback
     * comes back here.
     */
    private fun loadNote() {
        // Synchronous lookup on the id field; findFirst gives null when the note has not been
        // stored.
        val note = realm.where(Note::class.java).equalTo("id", noteId).findFirst()
        if (note != null) {
            this.note = note
            updateViewState(LoadState.Loaded)
            bindActions()
        } else {
            // The fetch is started before the Loading state is shown; the content callback later
            // leads to Loaded through loadNote, or to Failed.
            viewModel.loadContent(noteId, PostType.Note)
            updateViewState(LoadState.Loading)
        }
    }

    /**
     * Loading hides the texts and list buttons and disables the actions; Failed only adds the
     * error text and reload button and leaves the rest as it was; Loaded shows everything and
     * fills it through populateViews.
     */
    private fun updateViewState(state: LoadState, error: Throwable? = null) {
        val binding = binding ?: return
        val isLoggedIn = viewModel.isLoggedIn()

        when (state) {
            LoadState.Loading -> {
                binding.loadingView.visibility = View.VISIBLE
                binding.errorTextView.visibility = View.GONE
                binding.reloadButton.visibility = View.GONE

                binding.titleTextView.visibility = View.GONE
                binding.subtitleTextView.visibility = View.GONE
                binding.authorTextView.visibility = View.GONE
                binding.descriptionTextView.visibility = View.GONE
                binding.favoriteButton.visibility = View.GONE
                binding.completeButton.visibility = View.GONE
                binding.saveButton.visibility = View.GONE

                binding.syncButton.isEnabled = false
                binding.readButton.isEnabled = false
                binding.listenButton.isEnabled = false
                binding.watchButton.isEnabled = false
            }
            LoadState.Failed -> {
                // Fallback text when there is no error or the error gives no user message.
                binding.errorTextView.text = error?.getErrorUserMessage() ?: "An error occurred"
                binding.errorTextView.visibility = View.VISIBLE
                binding.loadingView.visibility = View.GONE
                binding.reloadButton.visibility = View.VISIBLE
            }
            LoadState.Loaded -> {
                binding.loadingView.visibility = View.GONE
                binding.errorTextView.visibility = View.GONE
                binding.reloadButton.visibility = View.GONE

                binding.titleTextView.visibility = View.VISIBLE
                binding.subtitleTextView.visibility = View.VISIBLE
                binding.authorTextView.visibility = View.VISIBLE
                binding.descriptionTextView.visibility = View.VISIBLE

                binding.syncButton.isEnabled = true
                binding.readButton.isEnabled = true
                binding.listenButton.isEnabled = true
                binding.watchButton.isEnabled = true

                // My List actions are shown only to logged-in users.
                binding.favoriteButton.visibility = if (isLoggedIn) View.VISIBLE else View.GONE
                binding.completeButton.visibility = if (isLoggedIn) View.VISIBLE else View.GONE
                binding.saveButton.visibility = if (isLoggedIn) View.VISIBLE else View.GONE

                populateViews()
            }
        }
    }

    /**
     * For Downloading, the title is a format string that takes the progress, e.g. progress 40
     * fills 40 into its placeholder; other statuses show their title as is. The icon goes on the
     * start edge only.
     */
    private fun updateDownloadStatus(status: DownloadStatus = DownloadStatus.NotStarted, progress: Int = 0) {
        binding?.syncButton?.let {
            it.text = getString(status.title)
            if (status == DownloadStatus.Downloading) {
                it.text = String.format(getString(status.title), progress)
            }
            it.setCompoundDrawablesWithIntrinsicBounds(status.icon, 0, 0, 0)
        }
    }

    private fun populateViews() {
        val binding = binding ?: return
        val note = note ?: return
        val context = context ?: return
        val isLoggedIn = viewModel.isLoggedIn()

        // An empty URL skips the load, so the image view keeps whatever it already holds.
        if (note.thumbnailURL.isNotEmpty()) {
            // Corners are rounded with radius 10 and margin 3, in the transformation's own units.
            Picasso.get()
                .load(note.thumbnailURL)
                .transform(RoundedCornersTransformation(10, 3))
                .into(binding.thumbnailImageView)
        }

        binding.titleTextView.text = note.title
        binding.subtitleTextView.text = note.subtitle
        binding.authorTextView.text = getString(R.string.by_author, note.allAuthorsFormattedString)
        binding.quoteTextView.text = note.introQuoteSpannableString
        binding.quoteAuthorTextView.text = note.primaryAuthor.fullName
        // The quote and its author are shown or hidden together, based on the raw intro quote
        // rather than the spannable text.
        val quoteVisibility = if (note.introQuote.isNotEmpty()) View.VISIBLE else View.GONE
        binding.quoteTextView.visibility = quoteVisibility
        binding.quoteAuthorTextView.visibility = quoteVisibility
        binding.descriptionTextView.text = note.description

        // Without access the watch button plays the teaser, as NoteLauncher.playVideo does.
        val video = if (isLoggedIn) note.videoInfo else note.teaserVideoInfo
        // Compared with true, so a null video info counts as not playable.
        val canWatch = video?.canPlay == true
        val canListen = note.audioInfo?.canPlay == true
        binding.watchButton.visibility = if (canWatch) View.VISIBLE else View.GONE
        binding.listenButton.visibility = if (canListen) View.VISIBLE else View.GONE
        // The spacer appears only when both buttons beside it are visible.
        binding.watchListenSpacer.visibility = if (canWatch && canListen) View.VISIBLE else View.GONE

        binding.getButton.visibility = if (note.amazonURL.isNotEmpty()) View.VISIBLE else View.GONE
        binding.connectButton.text = getString(R.string.connect_with_author, note.primaryAuthor.firstName)
        binding.connectButton.visibility =
            if (note.primaryAuthor.connectURL.isNotEmpty()) View.VISIBLE else View.GONE

        // Cleared first because populateViews runs on every Loaded state, and each run would
        // otherwise add the tags again.
        binding.tagsContainer.removeAllViews()
        note.tagsBackingStore.forEach { tag ->
            val tagView = TagViewFactory.createTagView(tag, context, resources)
            tagView.setOnClickListener { PostViewBinder.openTag(tag, context) }
            binding.tagsContainer.addView(tagView)
        }

        // Sync is offered only when the note has media to sync and a user is logged in.
        binding.syncButton.visibility = if (note.canSync && isLoggedIn) View.VISIBLE else View.GONE
        // Resets the button to NotStarted with progress 0; the stored status comes from the query
        // subscribed in onResume.
        updateDownloadStatus()
    }
}
