/*
 * Shows the detail screen for one MasterClass post, picked by the "post_id" argument and read from
 * a Realm that stays open from onCreate to onDestroy. observeViewModel calls loadMasterClass,
 * which either binds a record already stored in Realm or asks PostDetailViewModel to fetch it; the
 * content callback set in setUpViews then runs loadMasterClass again, or shows an error. The
 * Loaded state fills the views, binds the click handlers and requests related content, whose
 * callback installs a related feed adapter. While the fragment is resumed, a live Realm query on
 * the same id keeps the sync button's status and progress up to date. The shared masterClass field
 * and the nullable binding are read by nearly every method, and those methods return early when
 * either is null.
 */
package app.launcher

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.TransitionManager
import com.squareup.picasso.Picasso
import io.realm.Realm
import io.realm.RealmResults
import io.reactivex.disposables.Disposable
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import app.auth.LoginDialogFragment
import app.binding.DetailMasterClassBinding
import app.feed2.FeedHeaderMode
import app.feed2.MixedFeedAdapter2
import app.mylist.MyListButtonBinder
import app.mylist.MyListItemsViewModel
import app.postdetail.PostDetailViewModel
import app.sync.PostNavigator
import base.BaseFragment
import base.Injector
import retrofit2.HttpException
import me.optimize.App
import me.optimize.R
import me.optimize.data.model.DownloadStatus
import me.optimize.data.model.FeedType
import me.optimize.data.model.MasterClass
import me.optimize.data.model.PostType
import me.optimize.post.LoadState
import logging.Logger
import api.getErrorUserMessage

/**
 * Every handler and binder here reads the cached masterClass field and the nullable binding, and
 * does nothing when either is missing.
 */
class MasterClassFragment : BaseFragment<PostDetailViewModel,
    DetailMasterClassBinding>() {

    // Services
    private val dataSource by lazy { Injector.builder().appComponent(App.appComponent).build().feedRepository }
    private val accountRepository by lazy { Injector.builder().appComponent(App.appComponent).build().userProvider }
    /**
     * The same sync manager serves sync-button taps and the related-content feed adapter.
     */
    private val syncManager by lazy { App.appComponent.syncManager }

    // Data
    private lateinit var realm: Realm
    /**
     * Set once in onCreate, as an empty string when the "post_id" argument is absent, and used by
     * every Realm query in this class.
     */
    private lateinit var masterClassId: String
    /**
     * Non-null after onCreate because of its blank fallback, and replaced in loadMasterClass only
     * when Realm holds a record with masterClassId.
     */
    private var masterClass: MasterClass? = null

    // Other
    private lateinit var syncDisposable: Disposable
    /**
     * Becomes true only when the more-goodies fade-out finishes, and nothing here sets it back to
     * false; updateContentVisibility reads it to decide whether to show the extra groups.
     */
    private var moreGoodiesRevealed = false
    private lateinit var myListItemViewModel: MyListItemsViewModel

    /**
     * Login state is read once here and passed to the handlers as isUnlocked, so a later login
     * takes effect only when this runs again through loadMasterClass.
     */
    private fun bindClickListeners() {
        val binding = binding ?: return
        val masterClass = masterClass ?: return
        val isLoggedIn = viewModel.isLoggedIn()
        val buttonBinding = binding.constraintButtons

        // The view passed in is the tapped text view, so it is the one that fades out.
        buttonBinding.moreGoodiesTextView.setOnClickListener{ v ->
            hideMoreGoodiesButton(v)
        }

        // Starts video playback through onPlayVideoClick.
        binding.playVideoButton.setOnClickListener { v ->
            onPlayVideoClick(masterClass, isLoggedIn, v) }

        buttonBinding.listenButton.setOnClickListener { v ->
            onListenClick(masterClass, isLoggedIn, v)
        }

        buttonBinding.meditationButton.setOnClickListener { v ->
            onMeditationClick(masterClass, isLoggedIn, v)
        }

        buttonBinding.affirmationsButton.setOnClickListener { v ->
            onAffirmationsClick(masterClass, isLoggedIn, v)
        }

        binding.syncButton.setOnClickListener { v -> onSyncClick(masterClass, v) }

        buttonBinding.bonusContent1Button.setOnClickListener { v ->
            onBonusOneClick(masterClass, v)
        }

        buttonBinding.bonusContent2Button.setOnClickListener { v ->
            onBonusTwoClick(masterClass, v)
        }

        buttonBinding.bonusContent3Button.setOnClickListener { v ->
            onBonusThreeClick(masterClass, isLoggedIn, v)
        }

        buttonBinding.notesButton.setOnClickListener { v ->
            onBriansNotesClick(masterClass, v)
        }

        buttonBinding.posterButton.setOnClickListener { v ->
            onPosterClick(masterClass, v)
        }

        buttonBinding.workbookButton.setOnClickListener { v ->
            onWorkbookClick(masterClass, v)
        }

        // Uses myListItemViewModel, which observeViewModel assigns before it calls
        // loadMasterClass, so this binding never meets an uninitialised property.
        MyListButtonBinder.bind(
            post = masterClass,
            context = requireContext(),
            viewModel = myListItemViewModel,
            favoriteButton = binding.favoriteButton,
            completeButton = binding.completeButton,
            saveButton = binding.saveButton,
            progressBar = binding.myListLoadingView
        )
    }

    /**
     * The worksheet handlers pass the file's id, or an empty string when that file is null, and do
     * nothing once the fragment is detached from its activity.
     */
    private fun onBonusOneClick(masterClass: MasterClass, view: View) {
        val activity = activity ?: return
        MasterClassLauncher.openWorksheet(activity, masterClass.bonusOne?.id.orEmpty())
    }

    private fun onBonusTwoClick(masterClass: MasterClass, view: View) {
        val context = context ?: return
        MasterClassLauncher.playBonusVideo(masterClass, context)
    }

    /**
     * isUnlocked carries the login state captured in bindClickListeners.
     */
    private fun onBonusThreeClick(masterClass: MasterClass, isUnlocked: Boolean, view: View) {
        val context = context ?: return
        MasterClassLauncher.playBonusAudio(masterClass, isUnlocked, context)
    }

    private fun onBriansNotesClick(masterClass: MasterClass, view: View?) {
        val activity = activity ?: return
        MasterClassLauncher.openWorksheet(activity, masterClass.briansNotes?.id.orEmpty())
    }

    private fun onPosterClick(masterClass: MasterClass, view: View?) {
        val activity = activity ?: return
        MasterClassLauncher.openWorksheet(activity, masterClass.poster?.id.orEmpty())
    }

    private fun onWorkbookClick(masterClass: MasterClass, view: View?) {
        val activity = activity ?: return
        MasterClassLauncher.openWorksheet(activity, masterClass.workbook?.id.orEmpty())
    }

    /**
     * The button fades to transparent over 200 ms; only when the animation ends is it removed, the
     * flag set and the layout recomputed, so the extra groups appear after the button has gone.
     */
    private fun hideMoreGoodiesButton(view: View) {
        view.animate().alpha(0f).setDuration(200).setListener(object :
            AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                view.visibility = GONE
                moreGoodiesRevealed = true
                updateContentVisibility()
            }
        })
    }

    /**
     * The playback handlers pass the captured login state to MasterClassLauncher and do nothing
     * when the fragment has no context.
     */
    private fun onPlayVideoClick(masterClass: MasterClass, isUnlocked: Boolean, view: View?) {
        val context = context ?: return
        MasterClassLauncher.playVideo(masterClass, isUnlocked, context)
    }

    private fun onListenClick(masterClass: MasterClass, isUnlocked: Boolean, view: View?) {
        val context = context ?: return
        MasterClassLauncher.playAudio(masterClass, isUnlocked, context)
    }

    private fun onMeditationClick(masterClass: MasterClass, isUnlocked: Boolean, view: View?) {
        val context = context ?: return
        MasterClassLauncher.playMeditation(masterClass, isUnlocked, context)
    }

    private fun onAffirmationsClick(masterClass: MasterClass, isUnlocked: Boolean, view: View?) {
        val context = context ?: return
        MasterClassLauncher.playAffirmations(masterClass, isUnlocked, context)
    }

    /**
     * The tap is passed to PostNavigator together with the shared sync manager.
     */
    private fun onSyncClick(masterClass: MasterClass, view: View) {
        val context = context ?: return
        PostNavigator.handleSyncTap(masterClass, syncManager, context)
    }

    /**
     * Called from the related-content callback. It replaces the "loading" title set in
     * bindMasterClassView and attaches a feed adapter for items related to this post's id, with no
     * headers.
     */
    private fun setupRelatedContent() {
        val binding = binding ?: return
        val masterClass = masterClass ?: return
        binding.relatedContentTitleTextView.setText(R.string.related_content)
        val context = context ?: return
        val adapter = MixedFeedAdapter2(
            FeedType.RelatedToPost(masterClass.id),
            syncManager,
            context,
            FeedHeaderMode.NO_HEADERS
        )
        binding.relatedContentRecyclerView.adapter = adapter
        binding.relatedContentRecyclerView.layoutManager = LinearLayoutManager(activity)
        // With nested scrolling off, the list scrolls as part of the enclosing scroll view and not
        // on its own.
        binding.relatedContentRecyclerView.isNestedScrollingEnabled = false
    }

    // ClickListeners

    private fun onRetryClick(view: View?) {
        loadMasterClass()
    }

    /**
     * Realm is queried again on each call instead of trusting the field, so a retry or a finished
     * fetch picks up the stored record.
     */
    private fun loadMasterClass() {
        val existingMasterClass = realm
            .where(MasterClass::class.java)
            .equalTo("id", masterClassId)
            .findFirst()
        // The field is set before updateLoadState and bindClickListeners, because both read it
        // through bindMasterClassView and the handlers.
        if (existingMasterClass != null) {
            // Save reference to MasterClass because it's needed to bind click listener callbacks
            masterClass = existingMasterClass
            // Update view based on load state
            updateLoadState(LoadState.Loaded, null)
            // Bind click listeners once the MasterClass is loaded
            bindClickListeners()
            // Load related content if needed
            viewModel.loadRelatedContent(existingMasterClass.relatedContent)
        } else {
            // Load MasterClass content from repository
            viewModel.loadContent(masterClassId, PostType.MasterClass)
            // Update view state
            updateLoadState(LoadState.Loading, null)
        }
    }

    /**
     * Runs on every change to the live query; an empty result, meaning the record is not yet
     * stored, is skipped.
     */
    private fun onMasterClassUpdated(masterClasses: RealmResults<MasterClass>) {
        if (masterClasses.isEmpty()) return
        val masterClass = masterClasses.first() ?: return
        updateSyncButton(masterClass.downloadStatus, masterClass.downloadProgress)
    }

    private fun logError(error: Throwable) {
        Logger.error(error)
    }

    /**
     * Loading and Loaded set the full set of views, while Failed changes only the error, loading
     * and reload views and leaves the rest as they were.
     */
    private fun updateLoadState(loadState: LoadState, error: Throwable?) {
        val binding = binding ?: return
        val loggedIn = viewModel.isLoggedIn()
        when (loadState) {
            LoadState.Loading -> {
                // Configure UI for content loading
                binding.loadingView.visibility = VISIBLE
                binding.errorTextView.visibility = GONE
                binding.reloadButton.visibility = GONE
                binding.titleTextView.visibility = GONE
                binding.subtitleTextView.visibility = GONE
                binding.descriptionTextView.visibility = GONE
                binding.playVideoButton.visibility = GONE
                binding.favoriteButton.visibility = GONE
                binding.completeButton.visibility = GONE
                binding.saveButton.visibility = GONE
                binding.syncButton.isEnabled = false
                binding.constraintButtons.listenButton.isEnabled = false
                binding.constraintButtons.posterButton.isEnabled = false
                binding.constraintButtons.workbookButton.isEnabled = false
            }
            LoadState.Failed -> {
                // Update UI when load fails
                val errorMessage = error?.let { it.getErrorUserMessage() } ?: "An error occurred"
                binding.errorTextView.setText(errorMessage)
                binding.errorTextView.visibility = VISIBLE
                binding.loadingView.visibility = GONE
                binding.reloadButton.visibility = VISIBLE
            }
            LoadState.Loaded -> {
                // Configure UI for content loaded
                binding.loadingView.visibility = GONE
                binding.errorTextView.visibility = GONE
                binding.reloadButton.visibility = GONE
                binding.titleTextView.visibility = VISIBLE
                binding.subtitleTextView.visibility = VISIBLE
                binding.descriptionTextView.visibility = VISIBLE
                binding.playVideoButton.visibility = VISIBLE
                binding.syncButton.isEnabled = true
                binding.constraintButtons.listenButton.isEnabled = true
                binding.constraintButtons.posterButton.isEnabled = true
                binding.constraintButtons.workbookButton.isEnabled = true
                // The favorite, complete and save buttons are shown only to logged-in users.
                binding.favoriteButton.visibility = if (loggedIn) VISIBLE else GONE
                binding.completeButton.visibility = if (loggedIn) VISIBLE else GONE
                binding.saveButton.visibility = if (loggedIn) VISIBLE else GONE
                // Content binding happens only on Loaded, after the views are made visible.
                bindMasterClassView()
            }
        }
    }

    /**
     * Clones the button layout's current constraints, changes group visibility, then applies them,
     * with beginDelayedTransition animating the change.
     */
    private fun updateContentVisibility() {
        val binding = binding ?: return
        val masterClass = masterClass ?: return
        val buttonBinding = binding.constraintButtons
        val root = buttonBinding.root

        // Configure animation
        TransitionManager.beginDelayedTransition(root)

        // Update ConstraintLayout visibility
        val constraintSet = ConstraintSet()
        with(constraintSet) {
            clone(root)
            // Each group is shown only when its flag is true; a null file or a null flag hides it,
            // through toVisibility.
            setVisibility(R.id.mp3_group, masterClass.audioInfo?.canPlay.toVisibility())
            setVisibility(R.id.poster_group, masterClass.poster?.canDownload.toVisibility())
            setVisibility(R.id.workbook_group, masterClass.workbook?.canDownload.toVisibility())
            // Reveal content if more goodies are revealed
            if (moreGoodiesRevealed) {
                setVisibility(R.id.moreGoodiesTextView, GONE)
                setVisibility(R.id.brians_group, masterClass.briansNotes?.canDownload.toVisibility())
                setVisibility(R.id.meditation_group, masterClass.meditationAudioInfo?.canPlay.toVisibility())
                setVisibility(R.id.affirmations_group, masterClass.affirmationsAudioInfo?.canPlay.toVisibility())
                setVisibility(R.id.bonus_content_group_1, masterClass.bonusOne?.canDownload.toVisibility())
                setVisibility(R.id.bonus_content_group_2, masterClass.bonusTwo?.canPlay.toVisibility())
                setVisibility(R.id.bonus_content_group_3, masterClass.bonusThree?.canPlay.toVisibility())
                buttonBinding.bonusContent1Button.setText(masterClass.bonusOneTitle)
                buttonBinding.bonusContent2Button.setText(masterClass.bonusTwoTitle)
                // The third bonus falls back to the generic bonus string when its title is null.
                buttonBinding.bonusContent3Button.setText(
                    masterClass.bonusThree?.title ?: getString(R.string.bonus)
                )
            }

            // Apply accumulated changes
            applyTo(root)
        }
    }

    // View Binding Logic

    private fun updateSyncButton(status: DownloadStatus, progress: Int) {
        // Reset text
        binding?.syncButton?.text = getString(status.title)
        // Update progress indicators
        when (status) {
            // When downloading, the status title is used as a format string and the progress
            // integer is filled into it; every other status shows its title as is.
            DownloadStatus.Downloading -> {
                // Show progress in the title
                binding?.syncButton?.text = String.format(getString(status.title), progress)
            }
            else -> { }
        }
        // Update drawable
        binding?.syncButton?.setCompoundDrawablesWithIntrinsicBounds(status.icon, 0, 0,
            0)
    }

    /**
     * The sync button is visible only when the class can sync and the user is logged in.
     */
    private fun updateSyncButtonVisibility() {
        val masterClass = masterClass ?: return
        val visible = masterClass.canSync && viewModel.isLoggedIn()
        binding?.syncButton?.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * Fills the header text, thumbnail and buttons from the cached record, then resets the sync
     * button to the NotStarted state until the live Realm query reports a real status.
     */
    private fun bindMasterClassView() {
        val binding = binding ?: return
        val masterClass = masterClass ?: return
        Logger.debug("Setting up view for Master Class ${masterClass.id} " +
                "(${masterClass.title})")
        // Bind content to views
        if (masterClass.thumbnailURL.isNotEmpty()) {
            // Picasso loads the thumbnail with corners rounded by a radius of 10 and a margin of
            // 3.
            Picasso
                .get()
                .load(masterClass.thumbnailURL)
                .transform(RoundedCornersTransformation(10, 3))
                .into(binding.thumbnailImageView)
        } else {
            Logger.debug("Empty image URL for Master Class ${masterClass.id} " +
                    "(${masterClass.title})")
        }
        binding.titleTextView.text = masterClass.title
        binding.subtitleTextView.text = masterClass.tagLine
        binding.descriptionTextView.text = masterClass.description
        binding.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
        // Hide more goodies button if not available
        val isMoreGoodiesAvailable = masterClass.hasMoreGoodies
        // Hidden when there are no extra goodies or the user is logged out; otherwise it keeps its
        // layout visibility.
        if (!isMoreGoodiesAvailable || !viewModel.isLoggedIn())
            binding.constraintButtons.moreGoodiesTextView.visibility = GONE
        // Configure content visibility
        updateContentVisibility()
        // Configure Sync button
        updateSyncButton(DownloadStatus.NotStarted, 0)
        // Sync visibility is set after the NotStarted reset, so a logged-out user never sees the
        // button.
        updateSyncButtonVisibility()
        // Hide related content group if no related content exists
        binding.relatedContentTitleTextView.setText(R.string.loading)
        // The title reads "loading" until the related callback replaces it; the whole group is
        // hidden at once when the list of related ids is empty.
        if (masterClass.relatedContent.isEmpty()) binding.relatedContentGroup.visibility = GONE
    }

    // Helpers
    private fun Boolean?.toVisibility(): Int {
        // Only a true value maps to VISIBLE; false and null both map to GONE.
        return if (this == true) View.VISIBLE else View.GONE
    }

    // Overrides

    override fun createViewModel(): PostDetailViewModel {
        return viewModelProvider[PostDetailViewModel::class.java]
    }

    override fun createViewModelProvider(): ViewModelProvider {
        // The factory gives the view model its repositories, which the default ViewModelProvider
        // used for MyListItemsViewModel does not.
        return ViewModelProvider(this, PostDetailViewModel.Factory(
            dataSource,
            accountRepository
        ))
    }

    /**
     * The post id is read in onCreate, not here.
     */
    override fun readArguments(args: Bundle) {}

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): DetailMasterClassBinding {
        // The inflated layout is not attached to the container, which the fragment machinery does
        // itself.
        return DetailMasterClassBinding.inflate(inflater, container, false)
    }

    /**
     * Realm is opened here, before any view method runs, because loadMasterClass and onResume
     * query it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Create Realm instance for this thread
        realm = Realm.getDefaultInstance()
        // Collect args
        masterClassId = arguments?.getString("post_id") ?: ""
        // Initialize member data
        masterClass = realm.where(MasterClass::class.java)
            .equalTo("id", masterClassId)
            .findFirst() ?:
            // Provide default value if not found for any reason
            MasterClass()
    }

    override fun setUpListeners() {}

    /**
     * Callbacks are cleared with the view, so a late content callback cannot run loadMasterClass
     * against a destroyed view.
     */
    override fun onDestroyView() {
        viewModel.clearCallbacks()
        viewModel.clearDisposables()
        // Detaching the related list's adapter closes its Realm.
        binding?.relatedContentRecyclerView?.adapter = null
        super.onDestroyView()
    }

    /**
     * The Realm opened in onCreate stays open while the fragment lives, so a view recreated from
     * the back stack can still query it.
     */
    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Stops the live Realm updates while the fragment is not in the foreground; onResume
        // subscribes again.
        syncDisposable.dispose()
    }

    override fun onResume() {
        super.onResume()
        // Any transaction left open on this Realm instance is committed before the async query is
        // created.
        if (realm.isInTransaction)
            realm.commitTransaction()
        // findAllAsync first emits results that are not yet loaded; the filter drops them, so
        // onMasterClassUpdated sees only finished query results, and any stream error is only
        // logged.
        syncDisposable = realm.where(MasterClass::class.java)
            .equalTo("id", masterClassId)
            .findAllAsync().asFlowable()
            .filter { it.isLoaded }
            .toObservable()
            .subscribe({ onMasterClassUpdated(it) }, { logError(it) })
    }

    /**
     * Both callbacks are cleared in onDestroyView and set again here each time the view is built.
     */
    override fun setUpViews() {
        // Update view based on load state
        viewModel.setContentCallback { error ->
            if (error == null) {
                // A successful fetch runs loadMasterClass again so the now-stored record gets
                // bound.
                loadMasterClass()
            } else {
                // Display error to user
                val context = context ?: return@setContentCallback
                updateLoadState(LoadState.Failed, error)
                // An HTTP 403 shows the error state and then opens the login dialog.
                if (error is HttpException && error.code() == 403) {
                    LoginDialogFragment.show(parentFragmentManager, context)
                }
            }
        }
        // Set click listeners
        binding?.reloadButton?.setOnClickListener { onRetryClick(it) }
        // Configure related content view based on load state
        viewModel.setRelatedCallback { error ->
            if (error == null) {
                // The related list is built only after the view model reports the related content
                // loaded.
                setupRelatedContent()
            } else {
                // A failed related load hides the whole related section.
                binding?.relatedContentGroup?.visibility = GONE
            }
        }
    }

    /**
     * myListItemViewModel is assigned before loadMasterClass, because the Loaded path binds the
     * my-list buttons with it.
     */
    override fun observeViewModel() {
        // ViewModelProvider
        val viewModelProvider = ViewModelProvider(this)
        // My List Item View Model
        myListItemViewModel = viewModelProvider.get(MyListItemsViewModel::class.java)
        // Load content if needed
        loadMasterClass()
    }
}
