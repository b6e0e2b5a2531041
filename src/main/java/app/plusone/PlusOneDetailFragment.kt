/*
 * Shows one PlusOne, looked up by the "post_id" argument, from a Realm that stays open for the
 * fragment's whole lifetime. loadPlusOne reads the local row. If the row is there, it renders the
 * row, wires the action buttons and asks the view model for related content. Otherwise it asks the
 * view model to fetch the post and shows the loading state, and the content callback runs
 * loadPlusOne again once the fetch returns. While the fragment is resumed, an async Realm query on
 * the same id keeps the sync button's download label current. The related list is built when the
 * view model's related callback fires.
 */
package app.plusone

import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import api.getErrorDescription
import api.getErrorUserMessage
import app.account.AccountRepository
import app.account.FeedRepository
import app.auth.LoginDialogFragment
import app.binding.FragmentDetailPlusOneBinding
import app.feed2.FeedHeaderMode
import app.feed2.MixedFeedAdapter2
import app.mylist.MyListButtonBinder
import app.mylist.MyListItemsViewModel
import app.postdetail.PostDetailViewModel
import app.sync.PostNavigator
import app.sync.SyncManager
import app.ui.util.TypefaceMetricSpan
import base.BaseFragment
import com.squareup.picasso.Picasso
import retrofit2.HttpException
import io.realm.Realm
import io.realm.kotlin.where
import me.optimize.R
import me.optimize.data.model.DownloadStatus
import me.optimize.data.model.FeedType
import me.optimize.data.model.PlusOne
import me.optimize.data.model.PostType
import me.optimize.post.LoadState
import logging.Logger
import io.reactivex.disposables.Disposable
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import androidx.core.content.res.ResourcesCompat

class PlusOneDetailFragment : BaseFragment<PostDetailViewModel, FragmentDetailPlusOneBinding>() {

    /**
     * Every query in this fragment runs on this Realm. It lives from onCreate to onDestroy, longer
     * than any one view.
     */
    private lateinit var realm: Realm
    /**
     * Holds the live download-status subscription. It exists only between onResume and onPause.
     */
    private var disposable: Disposable? = null
    /**
     * Set only by loadPlusOne when the local row exists. bindActions, setUpTitle, populateViews
     * and updateDownloadVisibility all return early while it is null.
     */
    private var plusOne: PlusOne? = null

    private lateinit var myListItemViewModel: MyListItemsViewModel
    /**
     * Becomes an empty string when the argument is missing. Queries then look for a PlusOne whose
     * id is "".
     */
    private lateinit var plusOneId :String

    /**
     * Calling the provider object runs its invoke(), so the sync manager is only fetched the first
     * time syncManager is read.
     */
    private val syncManagerLazy = lazy { SyncManagerProvider() }
    private val syncManager: SyncManager by syncManagerLazy

    private val feedRepositoryLazy = lazy { FeedRepositoryProvider() }
    private val feedRepository: FeedRepository by feedRepositoryLazy

    private val accountRepositoryLazy = lazy { AccountRepositoryProvider() }
    private val accountRepository: AccountRepository by accountRepositoryLazy

    override fun createViewModel(): PostDetailViewModel {
        return viewModelProvider.get(PostDetailViewModel::class.java)
    }

    override fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): FragmentDetailPlusOneBinding {
        return FragmentDetailPlusOneBinding.inflate(inflater, parent, false)
    }

    override fun readArguments(args: Bundle) {
    }

    override fun createViewModelProvider(): ViewModelProvider {
        // Building the factory reads both repositories, which triggers their lazy providers at
        // this point.
        return ViewModelProvider(this, PostDetailViewModel.Factory(feedRepository, accountRepository))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()
        plusOneId = arguments?.getString("post_id") ?: ""
    }

    override fun onDestroyView() {
        // Dropping the callbacks first stops a late fetch result from running loadPlusOne or
        // setupRelatedList after the view is gone.
        viewModel.clearCallbacks()
        viewModel.clearDisposables()
        // Detaching the related list's adapter closes its Realm.
        binding?.relatedContentRecyclerView?.adapter = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Opened in onCreate, so closed here: a view recreated from the back stack still reads it.
        realm.close()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // onResume replaces this field each time it runs. Without this dispose, every resume would
        // leave one more live subscription behind.
        disposable?.dispose()
    }

    override fun onResume() {
        super.onResume()
        if (realm.isInTransaction) realm.commitTransaction()

        val query = realm.where<PlusOne>()
        // findAllAsync first emits results that are not loaded yet, and the filter drops them.
        // After that, each change to the matching row emits again, so the label tracks download
        // progress. Empty results, where the row is not stored yet, are skipped.
        disposable = query.equalTo(PlusOne::id.name, plusOneId)
            .findAllAsync()
            .asFlowable()
            .filter { results -> results.isLoaded }
            .toObservable()
            .subscribe({ results ->
                if (results.isEmpty()) return@subscribe
                val plusOne = results.first() ?: return@subscribe
                updateDownloadStatus(plusOne.downloadStatus, plusOne.downloadProgress)

            }) { error ->
                Logger.error("Sync Observer failed: ${error.getErrorDescription()}")
            }
    }

    override fun setUpListeners() {
    }

    override fun setUpViews() {
        viewModel.setContentCallback { err ->
            if (err == null) {
                loadPlusOne()
            } else {
                val context = context ?: return@setContentCallback
                updateViewState(LoadState.Failed, err)

                // A 403 shows the login dialog on top of the failed state that was just drawn.
                if (err is HttpException && err.code() == 403) LoginDialogFragment.show(parentFragmentManager, context)
            }
        }
        binding?.reloadButton?.setOnClickListener {
            // Retry goes through the same local-first path, so it fetches again only if the row is
            // still missing.
            loadPlusOne()
        }
        viewModel.setRelatedCallback {
            setupRelatedList()
        }
    }

    override fun observeViewModel() {
        // This must be set before loadPlusOne, because bindActions hands it to MyListButtonBinder.
        myListItemViewModel = ViewModelProvider(this).get(MyListItemsViewModel::class.java)
        loadPlusOne()
    }

    private fun bindActions(){
        val binding = binding ?: return
        val plusOne = plusOne ?: return
        // Login state is captured when the buttons are bound. A later login affects clicks only
        // after bindActions runs again.
        val isLoggedIn = viewModel.isLoggedIn()
        binding.playVideoButton.setOnClickListener {
            val context = context ?: return@setOnClickListener
            PlusOneActions.playVideo(plusOne, isLoggedIn, context)
        }
        binding.meditationListenButton.setOnClickListener {
            val context = context ?: return@setOnClickListener
            PlusOneActions.playMeditation(plusOne, isLoggedIn, context)
        }
        binding.listenButton.setOnClickListener {
            val context = context ?: return@setOnClickListener
            PlusOneActions.playAudio(plusOne, isLoggedIn, context)
        }
        binding.worksheetButton.setOnClickListener {
            val context = context ?: return@setOnClickListener
            PlusOneActions.openWorksheet(plusOne, isLoggedIn, context)
        }
        binding.syncButton.setOnClickListener {
            val context = context ?: return@setOnClickListener
            PostNavigator.handleSyncTap(plusOne, syncManager, context)
        }

        MyListButtonBinder.bind(
            post = plusOne,
            context = requireContext(),
            viewModel = myListItemViewModel,
            favoriteButton = binding.favoriteButton,
            completeButton = binding.completeButton,
            saveButton = binding.saveButton,
            progressBar = binding.myListProgressBar
        )
    }

    private fun loadPlusOne() {
        val query = realm.where<PlusOne>()
        val plusOne: PlusOne? = query.equalTo(PlusOne::id.name, plusOneId).findFirst()
        if (plusOne != null) {
            this.plusOne = plusOne
            // The Loaded state runs populateViews, which needs this.plusOne, so the field is
            // assigned before the state changes.
            updateViewState(LoadState.Loaded)
            bindActions()
            viewModel.loadRelatedContent(plusOne.relatedContent)
        } else {
            // On a miss, the content callback later calls loadPlusOne again. On a fetch error, it
            // switches to the Failed state.
            viewModel.loadContent(plusOneId, PostType.PlusOne)
            updateViewState(LoadState.Loading)
        }
    }

    private fun setupRelatedList() {
        val binding = binding ?: return
        // This hides the label that populateViews filled with the loading text.
        binding.relatedContentTextView.visibility = View.GONE

        val activity = activity ?: return
        val postsFeedType = FeedType.RelatedToPost(plusOneId)
        // The adapter loads its own feed for RelatedToPost(plusOneId). It does not reuse the list
        // passed to loadRelatedContent.
        val feedAdapter = MixedFeedAdapter2(postsFeedType, syncManager, activity, FeedHeaderMode.PLUS_ONE)

        binding.relatedContentRecyclerView.adapter = feedAdapter
        binding.relatedContentRecyclerView.layoutManager = LinearLayoutManager(activity)
        binding.relatedContentRecyclerView.isNestedScrollingEnabled = false
    }

    private fun updateViewState(state: LoadState, error: Throwable? = null) {
        val binding = binding ?: return
        val isLoggedIn = viewModel.isLoggedIn()

        // Failed changes only the error, loading and reload views. Anything already visible, such
        // as the content after a Loaded state, stays on screen.
        when (state) {
            LoadState.Loading -> {
                binding.loadingView.visibility = View.VISIBLE
                binding.errorTextView.visibility = View.GONE
                binding.reloadButton.visibility = View.GONE

                binding.titleTextView.visibility = View.GONE
                binding.subtitleTextView.visibility = View.GONE
                binding.contentTextView.visibility = View.GONE
                binding.playVideoButton.visibility = View.GONE
                binding.favoriteButton.visibility = View.GONE
                binding.completeButton.visibility = View.GONE
                binding.saveButton.visibility = View.GONE

                binding.syncButton.isEnabled = false
                binding.listenButton.isEnabled = false
                binding.meditationListenButton.isEnabled = false
                binding.worksheetButton.isEnabled = false
            }
            LoadState.Failed -> {
                // Falls back to the generic text both when there is no error and when the error
                // yields no user message.
                binding.errorTextView.text = if (error != null) error.getErrorUserMessage() ?: "An error occurred" else "An error occurred"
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
                binding.contentTextView.visibility = View.VISIBLE
                binding.playVideoButton.visibility = View.VISIBLE

                binding.syncButton.isEnabled = true
                // These buttons are enabled unconditionally here. populateViews, called just
                // below, then narrows listen and worksheet to what the item actually supports.
                binding.listenButton.isEnabled = true
                binding.meditationListenButton.isEnabled = true
                binding.worksheetButton.isEnabled = true

                // The My List buttons are shown only to logged-in users. The sync button's
                // visibility is decided separately in updateDownloadVisibility.
                binding.favoriteButton.visibility = if (isLoggedIn) View.VISIBLE else View.GONE
                binding.completeButton.visibility = if (isLoggedIn) View.VISIBLE else View.GONE
                binding.saveButton.visibility = if (isLoggedIn) View.VISIBLE else View.GONE

                populateViews()
            }
        }
    }

    /**
     * populateViews calls this with the defaults, so the label shows NotStarted until the async
     * query delivers the real status.
     */
    private fun updateDownloadStatus(status: DownloadStatus = DownloadStatus.NotStarted, progress: Int = 0) {
        binding?.syncButton?.let {
            it.text = getString(status.title)
            // Only the Downloading title is formatted with the progress value, for example 42.
            // Every other status shows its title unchanged.
            if (status == DownloadStatus.Downloading) {
                it.text = String.format(getString(status.title), progress)
            }
            // Only the start-side drawable is set. The other three sides are cleared with 0.
            it.setCompoundDrawablesWithIntrinsicBounds(status.icon, 0,0, 0)
            it.invalidate()
        }
    }

    private fun updateDownloadVisibility() {
        val binding = binding ?: return
        val plusOne = plusOne ?: return

        // Sync is offered only for items that can sync and only to logged-in users. Any other case
        // hides the button.
        if (plusOne.canSync && viewModel.isLoggedIn()) {
            binding.syncButton.visibility = View.VISIBLE
        } else {
            binding.syncButton.visibility = View.GONE
        }
    }

    private fun setUpTitle() {
        val context = context ?: return
        val binding = binding ?: return
        val plusOne = plusOne ?: return

        // For example, a title "Focus" with number 12 becomes "Focus #12", with "#12" drawn in
        // gray and in the number typeface.
        val numberSpan = SpannableString("#${plusOne.number}")
        val grayColor = ContextCompat.getColor(context, R.color.mediumGray)
        val numberTypeface = ResourcesCompat.getFont(context, R.font.brandon_text_regular)
        // Both spans cover the whole "#12" span and use flags 0. The plain title before it keeps
        // the view's own style.
        numberSpan.setSpan(ForegroundColorSpan(grayColor), 0, numberSpan.length, 0)
        numberSpan.setSpan(TypefaceMetricSpan(numberTypeface), 0, numberSpan.length, 0)
        val combined: CharSequence = TextUtils.concat(
            plusOne.title,
            " ",
            numberSpan
        )

        binding.titleTextView.text = combined
    }

    private fun populateViews() {
        val binding = binding ?: return
        val plusOne = plusOne ?: return

        Logger.debug("Setting up view for Plus One ${plusOne.id} (${plusOne.title})")

        // An empty URL leaves the image view as it was and only logs the miss.
        if (plusOne.thumbnailURL.isNotEmpty()) {
            Picasso.get()
                .load(plusOne.thumbnailURL)
                .transform(
                    RoundedCornersTransformation(
                        10,
                        3
                    )
                )
                .into(binding.thumbnailImageView)
        } else {
            Logger.debug("Empty image URL for Plus One ${plusOne.id} (${plusOne.title})")
        }

        setUpTitle()

        binding.subtitleTextView.text = plusOne.subtitle
        binding.contentTextView.text = plusOne.contentSpannableString
        // A null audioInfo disables listening. The meditation button below is hidden rather than
        // disabled when it cannot play.
        binding.listenButton.isEnabled = plusOne.audioInfo?.canPlay ?: false
        binding.meditationListenButton.visibility =
            if (plusOne.meditationAudioInfo?.canPlay == true) View.VISIBLE else View.GONE
        binding.worksheetButton.isEnabled = plusOne.hasWorksheetURL()

        // This loading text stays until setupRelatedList hides the label.
        binding.relatedContentTextView.text = getString(R.string.loading)

        // Without this movement method, links inside the content spannable would not respond to
        // taps.
        binding.contentTextView.movementMethod = LinkMovementMethod.getInstance()

        // Visibility is decided before the status label is reset to its defaults.
        updateDownloadVisibility()
        updateDownloadStatus()
    }
}
