/*
 * Shows the detail screen for one media post, looked up in Realm by the id and type passed as
 * arguments. When the row is missing, it asks the view model to fetch it and reads Realm again
 * when the fetch callback reports success. A successful read goes through showState(Loaded) into
 * bindSession, which fills the text, thumbnails, asset buttons and related-feed lists;
 * loadRelatedPosts and bindMyListButtons then start the related fetches and attach the click
 * handlers. One Realm instance, open from onCreate to onDestroy, serves both these reads and the
 * async query that onResume sets up to keep the sync button's label current until onPause.
 */
package app.feed

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.auth.LoginDialogFragment
import app.binding.FragmentDetailModuleSessionBinding
import app.feed2.FeedHeaderMode
import app.feed2.MixedFeedAdapter2
import app.mylist.MyListButtonBinder
import app.mylist.MyListItemsViewModel
import app.postdetail.PostDetailViewModel
import app.sync.PostNavigator
import app.ui.util.TypefaceMetricSpan
import api.getErrorUserMessage
import base.BaseFragment
import base.Injector
import com.google.android.flexbox.FlexboxLayout
import com.squareup.picasso.Picasso
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.realm.Realm
import io.realm.RealmResults
import logging.Logger
import me.optimize.App
import me.optimize.R
import me.optimize.data.model.AssetInfo
import me.optimize.data.model.ContentType
import me.optimize.data.model.DownloadStatus
import me.optimize.data.model.FeedType
import me.optimize.data.model.MediaPost
import me.optimize.data.model.PostType
import me.optimize.post.LoadState
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import retrofit2.HttpException

class PostFragment : BaseFragment<PostDetailViewModel, FragmentDetailModuleSessionBinding>() {

    /**
     * Each of these two lazy properties builds its own injector component from App.appComponent on
     * first access, which here is when createViewModelProvider passes them to the factory.
     */
    private val feedRepository by lazy { Injector.builder().appComponent(App.appComponent).build().feedRepository }

    private val accountRepository by lazy { Injector.builder().appComponent(App.appComponent).build().userProvider }

    private val syncManager by lazy { App.appComponent.syncManager }

    /**
     * Holds the three related-content subscriptions made by loadRelatedPosts. clear() in
     * onDestroyView disposes them but keeps the container usable, so a view recreated later can
     * add new ones.
     */
    private val disposables = CompositeDisposable()

    /**
     * Opened in onCreate and closed in onDestroy, so it outlives each view and is shared by
     * loadPost and the query built in onResume.
     */
    private lateinit var realm: Realm
    /**
     * Assigned in each onResume and disposed in the matching onPause, so every resume starts a
     * fresh subscription.
     */
    private lateinit var syncDisposable: Disposable

    /**
     * The post that loadPost last found in Realm. It stays null until a read succeeds, and every
     * method that needs it returns early while it is null.
     */
    private var session: MediaPost? = null
    private lateinit var postType: PostType
    private lateinit var postId: String
    private lateinit var myListItemViewModel: MyListItemsViewModel

    override fun createViewModel(): PostDetailViewModel {
        return viewModelProvider.get(PostDetailViewModel::class.java)
    }

    override fun readArguments(args: Bundle) {
    }

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): FragmentDetailModuleSessionBinding {
        return FragmentDetailModuleSessionBinding.inflate(inflater, container, false)
    }

    override fun createViewModelProvider(): ViewModelProvider {
        return ViewModelProvider(
            this,
            PostDetailViewModel.Factory(
                feedRepository,
                accountRepository
            )
        )
    }

    override fun setUpViews() {
        // A null error means loadContent finished, so loadPost() reads the row from Realm again.
        // An error shows Failed, and a 403 from e.code() also opens the login dialog.
        viewModel.setContentCallback { e ->
            if (e == null) {
                loadPost()
                return@setContentCallback
            }
            // A null context means the fragment is detached, so the error is dropped and no view
            // or dialog is touched.
            val context = context ?: return@setContentCallback
            showState(LoadState.Failed, e)
            if (e is HttpException && e.code() == 403) {
                LoginDialogFragment.show(parentFragmentManager, context)
            }
        }
        binding?.reloadButton?.setOnClickListener { onRetryClick(it) }
    }

    override fun observeViewModel() {
        // Created before loadPost because a successful read calls bindMyListButtons, which passes
        // this lateinit view model to MyListButtonBinder and would throw if it were still unset.
        myListItemViewModel = ViewModelProvider(this).get(MyListItemsViewModel::class.java)
        loadPost()
    }

    override fun setUpListeners() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()
        postId = arguments?.getString("post_id") ?: ""
        // A missing post_type argument, or a value fromString cannot map, falls back to Note.
        postType = PostType.fromString(
            arguments?.getString("post_type")
                ?: PostType.Note.rawValue
        ) ?: PostType.Note
    }

    override fun onDestroyView() {
        // Callbacks and subscriptions are dropped before the base class tears down the view, so a
        // late fetch result does not run against a view that is going away.
        viewModel.clearCallbacks()
        viewModel.clearDisposables()
        disposables.clear()
        // Detaching the related lists' adapters closes their Realms.
        binding?.run { listOf(recyclerPhilosophersNotes, recyclerPlusOnes, recyclerMasterClasses).forEach { it.adapter = null } }
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Closed here, not with the view: a view recreated from the back stack still reads it.
        realm.close()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        syncDisposable.dispose()
    }

    override fun onResume() {
        super.onResume()
        // Cancels any transaction left open on this shared Realm before the query below is built.
        if (realm.isInTransaction) {
            realm.cancelTransaction()
        }
        // Matches the row by the post type's Realm class and id. findAllAsync emits before the
        // query has run, so the isLoaded filter lets through only finished results, and each later
        // change to the row, such as new download progress, emits again.
        val query = realm.where(postType.realmObjectType())
        syncDisposable = query.equalTo("id", postId)
            .findAllAsync()
            .asFlowable()
            .filter { it.isLoaded }
            .toObservable()
            .subscribe { onSessionsChanged(it) }
    }

    /**
     * Only the first matching row drives the sync button, and rows that are not MediaPost
     * are ignored.
     */
    private fun onSessionsChanged(sessions: RealmResults<*>) {
        // An empty result, meaning the post is not in Realm yet, leaves the sync button as it is.
        if (sessions.isEmpty()) {
            return
        }
        val session = sessions.first() as? MediaPost ?: return
        updateSyncButton(session.downloadStatus, session.downloadProgress)
    }

    /**
     * Example: on first open with no stored row, this starts loadContent and shows Loading. The
     * callback set in setUpViews then reports a null error, this runs again, finds the row and
     * shows Loaded.
     */
    private fun loadPost() {
        val post = realm.where(postType.realmObjectType()).equalTo("id", postId).findFirst() as? MediaPost
        if (post != null) {
            session = post
            // showState(Loaded) runs bindSession, which installs the related-list adapters before
            // loadRelatedPosts subscribes, so the success handlers have an adapter to refresh.
            showState(LoadState.Loaded)
            loadRelatedPosts()
            bindMyListButtons()
            return
        }
        viewModel.loadContent(postId, postType)
        showState(LoadState.Loading)
    }

    private fun loadRelatedPosts() {
        val binding = this.binding ?: return
        val session = this.session ?: return

        // Each fetch captures the binding as it is now. Its success value is Unit?, so it carries
        // no data and only signals that the matching adapter should redraw.
        viewModel.fetchRelatedContentObservable(session.relatedMasterClasses)
            .subscribe(
                { onMasterClassesLoaded(binding, it) },
                { e -> onMasterClassesError(e) }
            )
            .also { disposables.add(it) }

        viewModel.fetchRelatedContentObservable(session.relatedPlusOnes)
            .subscribe(
                { onPlusOnesLoaded(binding, it) },
                { e -> onPlusOnesError(e) }
            )
            .also { disposables.add(it) }

        viewModel.fetchRelatedContentObservable(session.relatedPhilosophersNotes)
            .subscribe(
                { onPhilosophersNotesLoaded(binding, it) },
                { onPhilosophersNotesError(it) }
            )
            .also { disposables.add(it) }
    }

    private fun onRetryClick(view: View) {
        // Retrying goes through loadPost, so it refetches only when the row is still absent from
        // Realm.
        loadPost()
    }

    private fun bindSession() {
        val binding = this.binding ?: return
        val session = this.session ?: return

        Logger.info("Setting up view for ${postType.title} ${session.id} (${session.title})")

        // Coming-soon and upcoming posts get a fixed placeholder image and no play button, and
        // playVideo and playQaVideo return early for them.
        val urlString = if (session.isComingSoon || session.isUpcoming) {
            "https://assets.example/wp-content/uploads/20191030051058/coming-soon.jpg"
        } else session.videoThumbnailURL

        if (session.isComingSoon || session.isUpcoming) binding.playVideoButton.visibility = View.GONE

        if (urlString.isNotEmpty()) {
            // RoundedCornersTransformation(10, 3) rounds the corners with a radius of 10 and an
            // inset margin of 3 pixels.
            Picasso.get()
                .load(urlString)
                .transform(RoundedCornersTransformation(10, 3))
                .into(binding.thumbnailImageView)
        } else {
            Logger.info("Empty image URL for Master Class ${session.id} (${session.title})")
        }

        // With no QA thumbnail URL, the whole QA block is hidden, including its play button.
        if (session.qaVideoThumbnailURL.isNotEmpty()) {
            Picasso.get()
                .load(session.qaVideoThumbnailURL)
                .transform(RoundedCornersTransformation(10, 3))
                .into(binding.qaThumbnailImageView)
        } else {
            binding.qaThumbnailImageView.visibility = View.GONE
            binding.qaTitleTextView.visibility = View.GONE
            binding.qaPlayVideoButton.visibility = View.GONE
        }

        binding.titleTextView.text = session.title
        binding.subtitleTextView.text = session.subtitle
        binding.descriptionTextView.text = session.description
        // Without a movement method, link spans in the description would display but could not be
        // tapped.
        binding.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()

        // The defaults show NotStarted with no progress until the Realm subscription from onResume
        // reports the stored status.
        updateSyncButton()
        updateSyncVisibility()

        // Each title shows the loading text until its show* method swaps in the section title, and
        // a section with an empty related list is hidden instead.
        binding.relatedMasterClassesTitleTextView.setText(R.string.loading)
        binding.relatedPlusOnesTitleTextView.setText(R.string.loading)
        binding.relatedPhilosophersNotesTitleTextView.setText(R.string.loading)

        if (session.relatedMasterClasses.isEmpty()) {
            binding.relatedMasterClasses.visibility = View.GONE
        } else {
            showRelatedMasterClasses()
        }

        if (session.relatedPlusOnes.isEmpty()) {
            binding.relatedPlusOnes.visibility = View.GONE
        } else {
            showRelatedPlusOnes()
        }

        if (session.relatedPhilosophersNotes.isEmpty()) {
            binding.relatedPhilosophersNotes.visibility = View.GONE
        } else {
            showRelatedPhilosophersNotes()
        }

        // The audio button comes first when the audio can play, followed by one button per asset
        // in list order.
        session.audioInfo?.takeIf { it.canPlay }?.let { audio ->
            addAssetButton(audio.title, audio.type, true) { playAudio(session, it) }
        }

        session.assets.forEach { asset ->
            addAssetButton(asset.title, asset.type, true) { playAsset(asset, it) }
        }

        // If no assets were defined, look for an audio file on the session or video info.
        if (session.assets.isEmpty()) {
            // This return leaves bindSession: playable audio already has its button from above, so
            // no Listen button is added. Example: with no assets, unplayable audio and playable
            // video, a single Listen button opens the session.
            session.audioInfo?.takeIf { it.canPlay }?.let { return }
            session.videoInfo?.takeIf { it.canPlay }?.let { video ->
                addAssetButton("Listen", ContentType.Mp3, true) { playListen(session, it) }
            }
        }
    }

    private fun playAudio(session: MediaPost, view: View) {
        // playAudio and playListen take the same path and open the whole session, not a single
        // file.
        AssetLauncher.openSession(session, context ?: return)
    }

    private fun playListen(session: MediaPost, view: View) {
        AssetLauncher.openSession(session, context ?: return)
    }

    private fun playAsset(asset: AssetInfo, view: View) {
        AssetLauncher.openAsset(asset, context ?: return)
    }

    /**
     * The login state is read once per call. Loaded shows the content and then binds it through
     * bindSession. Failed shows the error and retry button but leaves the content views as they
     * were. Any other state changes nothing.
     */
    private fun showState(state: LoadState, e: Throwable? = null) {
        val binding = this.binding ?: return
        val loggedIn = viewModel.isLoggedIn()

        when (state) {
            LoadState.Loading -> {
                binding.loadingView.visibility = View.VISIBLE
                binding.errorTextView.visibility = View.GONE
                binding.reloadButton.visibility = View.GONE
                binding.titleTextView.visibility = View.GONE
                binding.subtitleTextView.visibility = View.GONE
                binding.descriptionTextView.visibility = View.GONE
                binding.playVideoButton.visibility = View.GONE
                binding.favoriteButton.visibility = View.GONE
                binding.completeButton.visibility = View.GONE
                binding.saveButton.visibility = View.GONE
                binding.syncButton.isEnabled = false
            }
            LoadState.Loaded -> {
                binding.loadingView.visibility = View.GONE
                binding.errorTextView.visibility = View.GONE
                binding.reloadButton.visibility = View.GONE
                binding.titleTextView.visibility = View.VISIBLE
                binding.subtitleTextView.visibility = View.VISIBLE
                binding.descriptionTextView.visibility = View.VISIBLE
                binding.playVideoButton.visibility = View.VISIBLE
                binding.syncButton.isEnabled = true

                binding.favoriteButton.visibility = if (loggedIn) View.VISIBLE else View.GONE
                binding.completeButton.visibility = if (loggedIn) View.VISIBLE else View.GONE
                binding.saveButton.visibility = if (loggedIn) View.VISIBLE else View.GONE

                bindSession()
            }
            LoadState.Failed -> {
                // The fallback text is used only when no error was passed in.
                binding.errorTextView.text = e?.let { it.getErrorUserMessage() } ?: "An error occurred"
                binding.errorTextView.visibility = View.VISIBLE
                binding.loadingView.visibility = View.GONE
                binding.reloadButton.visibility = View.VISIBLE
            }
            else -> {

            }
        }
    }

    /**
     * status.title is a string resource. For Downloading it also serves as a format pattern, so a
     * progress of 42 is filled into that string. status.icon is drawn to the left of the text.
     */
    private fun updateSyncButton(
        status: DownloadStatus = DownloadStatus.NotStarted,
        progress: Int = 0
    ) {
        binding?.syncButton?.text = getString(status.title)

        if (status == DownloadStatus.Downloading) {
            binding?.syncButton?.apply { text = String.format(getString(status.title), progress) }
        }

        binding?.syncButton?.setCompoundDrawablesWithIntrinsicBounds(status.icon, 0, 0, 0)
    }

    private fun updateSyncVisibility() {
        val session = this.session ?: return
        // The sync button shows only when the post can sync and the user is logged in. It is
        // hidden in every other case.
        val visible = session.canSync && viewModel.isLoggedIn()
        binding?.syncButton?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * A blank title falls back to the content type's string. Each button gets a generated id, its
     * icon above the text, the bold font span over the whole title, a fixed width from resources
     * and the same margin on all four sides. It is then added to the flexbox. requireContext
     * throws if the fragment is detached.
     */
    private fun addAssetButton(title: String, type: ContentType, enabled: Boolean, listener: View.OnClickListener) {
        val text = if (title.isBlank()) {
            getString(type.titleRes)
        } else title
        // The four-argument constructor applies R.style.AssetButton as the default style with no
        // attribute set.
        val button = Button(context, null, 0, R.style.AssetButton)
        button.id = View.generateViewId()
        button.setCompoundDrawablesWithIntrinsicBounds(0, type.icon, 0, 0)
        val titleSpan = SpannableString(text)
        titleSpan.setSpan(TypefaceMetricSpan(ResourcesCompat.getFont(requireContext(), R.font.brandon_text_bold)), 0, titleSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        button.text = titleSpan
        button.setOnClickListener(listener)
        val params = FlexboxLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.asset_button_width), ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(
            resources.getDimensionPixelSize(R.dimen.asset_button_margin),
            resources.getDimensionPixelSize(R.dimen.asset_button_margin),
            resources.getDimensionPixelSize(R.dimen.asset_button_margin),
            resources.getDimensionPixelSize(R.dimen.asset_button_margin))
        button.layoutParams = params
        button.isEnabled = enabled
        binding?.assetButtons?.addView(button)
    }

    private fun showRelatedPhilosophersNotes() {
        val binding = this.binding ?: return
        val session = this.session ?: return

        binding.relatedPhilosophersNotesTitleTextView.setText(R.string.related_wisdom_pn)
        val context = this.context ?: return

        // The adapter is keyed by the feed id for this section, so it shows only posts related to
        // this one. With nested scrolling disabled, the list moves with the page instead of
        // scrolling on its own.
        binding.recyclerPhilosophersNotes.adapter = MixedFeedAdapter2(
            FeedType.RelatedToPost(session.relatedPhilosophersNotesFeedId),
            syncManager,
            context,
            FeedHeaderMode.NO_HEADERS
        )
        binding.recyclerPhilosophersNotes.layoutManager = LinearLayoutManager(activity)
        binding.recyclerPhilosophersNotes.isNestedScrollingEnabled = false
    }

    private fun bindMyListButtons() {
        val binding = this.binding ?: return
        val session = this.session ?: return
        // The handlers below capture this login state when they are bound, not when they are
        // tapped.
        val loggedIn = viewModel.isLoggedIn()

        binding.playVideoButton.setOnClickListener { playVideo(session, loggedIn, it) }
        binding.qaPlayVideoButton.setOnClickListener { playQaVideo(session, loggedIn, it) }
        binding.syncButton.setOnClickListener { downloadSession(loggedIn, session, it) }

        val context = requireContext()
        MyListButtonBinder.bind(
            session,
            context,
            myListItemViewModel,
            binding.favoriteButton,
            binding.completeButton,
            binding.saveButton,
            binding.myListLoadingView
        )
    }

    private fun downloadSession(loggedIn: Boolean, session: MediaPost, view: View) {
        // A tap does nothing unless the user is logged in or the post is free.
        if (!loggedIn && !session.isFree) return
        PostNavigator.handleSyncTap(session, syncManager, context ?: return)
    }

    private fun playQaVideo(session: MediaPost, loggedIn: Boolean, view: View) {
        // The QA button is reachable only when bindSession found a QA thumbnail URL, since
        // otherwise the button is hidden.
        if (session.isComingSoon || session.isUpcoming) return
        val videoInfo = session.qaVideoInfo!!
        val free = session.isFree
        AssetLauncher.openVideo(videoInfo, loggedIn, free, context ?: return)
    }

    private fun playVideo(session: MediaPost, loggedIn: Boolean, view: View) {
        if (session.isComingSoon || session.isUpcoming) return
        val videoInfo = session.videoInfo!!
        val free = session.isFree
        AssetLauncher.openVideo(videoInfo, loggedIn, free, context ?: return)
    }

    private fun showRelatedPlusOnes() {
        val binding = this.binding ?: return
        val session = this.session ?: return

        binding.relatedPlusOnesTitleTextView.setText(R.string.related_wisdom_p1)
        val context = this.context ?: return

        binding.recyclerPlusOnes.adapter = MixedFeedAdapter2(
            FeedType.RelatedToPost(session.relatedPlusOnesFeedId),
            syncManager,
            context,
            FeedHeaderMode.NO_HEADERS
        )
        binding.recyclerPlusOnes.layoutManager = LinearLayoutManager(activity)
        binding.recyclerPlusOnes.isNestedScrollingEnabled = false
    }

    private fun showRelatedMasterClasses() {
        val binding = this.binding ?: return
        val session = this.session ?: return

        binding.relatedMasterClassesTitleTextView.setText(R.string.related_wisdom_mc)
        val context = this.context ?: return

        binding.recyclerMasterClasses.adapter = MixedFeedAdapter2(
            FeedType.RelatedToPost(session.relatedMasterClassesFeedId),
            syncManager,
            context,
            FeedHeaderMode.NO_HEADERS
        )
        binding.recyclerMasterClasses.layoutManager = LinearLayoutManager(activity)
        binding.recyclerMasterClasses.isNestedScrollingEnabled = false
    }

    private fun onMasterClassesLoaded(binding: FragmentDetailModuleSessionBinding, result: Unit?) {
        Logger.debug("Related Master Classes loaded successfully")
        // The adapter is read with ?. because a section with an empty related list never gets an
        // adapter.
        binding.recyclerMasterClasses.adapter?.notifyDataSetChanged()
    }

    private fun onMasterClassesError(e: Throwable) {
        // Failures are only logged, so the section keeps its title and its adapter's own contents.
        Logger.error("Related Master Classes failed: ${e.getErrorUserMessage()}")
    }

    private fun onPlusOnesLoaded(binding: FragmentDetailModuleSessionBinding, result: Unit?) {
        Logger.debug("Related +1's loaded successfully")
        binding.recyclerPlusOnes.adapter?.notifyDataSetChanged()
    }

    private fun onPlusOnesError(e: Throwable) {
        Logger.error("Related +1's failed: ${e.getErrorUserMessage()}")
    }

    private fun onPhilosophersNotesLoaded(binding: FragmentDetailModuleSessionBinding, result: Unit?) {
        Logger.debug("Related PhilosophersNotes loaded successfully")
        binding.recyclerPhilosophersNotes.adapter?.notifyDataSetChanged()
    }

    private fun onPhilosophersNotesError(e: Throwable) {
        Logger.error("Related PhilosophersNotes failed: ${e.getErrorUserMessage()}")
    }
}
