/*
 * Shows one interview read from the local Realm database by the id in the "post_id" argument, and
 * fetches it through PostDetailViewModel when no local record exists. loadInterview is the central
 * path: on a local hit it binds the views and click listeners and asks for related content, and on
 * a miss it starts loadContent, whose callback runs loadInterview again. While the fragment is
 * resumed, an async Realm query on the same id feeds download status and progress into the sync
 * button. The fragment opens its own Realm in onCreate and closes it in onDestroy, so every query
 * here must run between those two calls.
 */
package app.interview

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.squareup.picasso.Picasso
import io.reactivex.disposables.Disposable
import io.realm.Realm
import io.realm.RealmResults
import base.BaseFragment
import base.Injector
import me.optimize.App
import me.optimize.R
import me.optimize.data.model.DownloadStatus
import me.optimize.data.model.FeedType
import me.optimize.data.model.Interview
import me.optimize.data.model.PostType
import me.optimize.post.LoadState
import timber.log.Timber
import app.feed2.MixedFeedAdapter2
import app.feed2.FeedHeaderMode
import app.binding.DetailInterviewBinding
import app.auth.LoginDialogFragment
import app.postdetail.PostDetailViewModel
import app.postdetail.ShareHelper
import app.account.AccountRepository
import app.account.FeedRepository
import app.sync.SyncManager
import app.sync.PostNavigator
import api.getErrorUserMessage
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import retrofit2.HttpException

class InterviewDetailFragment : BaseFragment<PostDetailViewModel, DetailInterviewBinding>() {

    /**
     * Built on first access from a new Injector component, which happens when
     * createViewModelProvider passes it to the factory.
     */
    private val repositoryLazy = lazy { Injector.builder().appComponent(App.appComponent).build().feedRepository }
    private val accountRepositoryLazy =
        lazy { Injector.builder().appComponent(App.appComponent).build().userProvider }
    private val syncManagerLazy = lazy { App.appComponent.syncManager }
    /**
     * Assigned in each onResume and disposed in the matching onPause, so it always refers to the
     * current subscription.
     */
    private lateinit var syncDisposable: Disposable
    private lateinit var interviewId: String
    private lateinit var realm: Realm
    /**
     * Managed Realm object cached after a successful local query; the binding and listener helpers
     * return early while it is null.
     */
    private var interview: Interview? = null

    /**
     * Create the view model
     */
    override fun createViewModel(): PostDetailViewModel {
        return viewModelProvider.get(PostDetailViewModel::class.java)
    }

    override fun inflateBinding(inflater: LayoutInflater,
                                container: ViewGroup?,
                                savedInstanceState: Bundle?): DetailInterviewBinding {
        return DetailInterviewBinding.inflate(inflater, container, false)
    }

    override fun createViewModelProvider(): ViewModelProvider {
        return ViewModelProvider(this, PostDetailViewModel.Factory(
            dataProvider = repository,
            userProvider = accountRepository))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()
        // Falls back to an empty id when the argument is missing, rather than throwing.
        interviewId = arguments?.getString("post_id") ?: ""
    }

    private val repository: FeedRepository
        get() = repositoryLazy.value

    private val accountRepository: AccountRepository
        get() = accountRepositoryLazy.value

    private val syncManager: SyncManager
        get() = syncManagerLazy.value

    override fun readArguments(args: Bundle) {}

    override fun onDestroyView() {
        // Callbacks are cleared before the view goes away so the view model cannot reach views
        // that are being destroyed.
        viewModel.clearCallbacks()
        viewModel.clearDisposables()
        // Detaching the related list's adapter closes its Realm.
        binding?.relatedContentRecyclerView?.adapter = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The Realm opened in onCreate stays open across view recreation and is only released
        // here.
        realm.close()
        super.onDestroy()
    }

    override fun observeViewModel() {
        loadInterview()
    }

    private fun loadInterview() {
        // Synchronous query on the thread that owns the realm.
        val interview = realm.where(Interview::class.java)
            .equalTo("id", interviewId)
            .findFirst()
        if (interview != null) {
            this.interview = interview
            showState(LoadState.Loaded)
            bindClickListeners()
            // Its result arrives through the related callback registered in setUpViews, which
            // calls setupRelatedContent.
            viewModel.loadRelatedContent(interview.relatedContent)
        } else {
            // No record yet, so a remote load starts and the Loading state is shown until the
            // content callback fires.
            viewModel.loadContent(interviewId, PostType.Interview)
            showState(LoadState.Loading)
        }
    }

    override fun setUpViews() {
        // A null throwable means success, and the interview is queried from Realm again; if it is
        // still absent, loadInterview starts another remote load.
        viewModel.setContentCallback { throwable ->
            if (throwable == null) {
                loadInterview()
            } else {
                // Once detached there is no context, so no error state or dialog is shown.
                val context = this.context ?: return@setContentCallback
                showState(LoadState.Failed, throwable)
                // A 403 response shows the error state and also opens the login dialog.
                if (throwable is HttpException && throwable.code() == 403) {
                    LoginDialogFragment.show(parentFragmentManager, context)
                }
            }
        }

        binding?.reloadButton?.setOnClickListener { onRetryClick(it) }

        viewModel.setRelatedCallback { throwable ->
            if (throwable == null) {
                setupRelatedContent()
            } else {
                // Failed to fetch related content
                binding?.relatedContentGroup?.visibility = View.GONE
            }
        }
    }

    override fun setUpListeners() {}

    private fun onRetryClick(view: View) {
        // Retry repeats the same local-first, then remote lookup.
        loadInterview()
    }

    private fun onInterviewsChanged(interviews: RealmResults<Interview?>) {
        // The query matches by id, so an empty result means the record is not stored locally.
        if (interviews.isEmpty()) return
        val interview = interviews.first() ?: return
        // Only download status and progress are refreshed from each change; the rest of the views
        // keep the values set by bindInterview.
        updateSyncButton(interview.downloadStatus, interview.downloadProgress)
    }

    private fun isLoaded(interviews: RealmResults<Interview?>): Boolean {
        // The async query first emits unloaded results; the filter in onResume drops those.
        return interviews.isLoaded
    }

    private fun onLoadInterviewsError(throwable: Throwable) {
        Timber.e(throwable)
    }

    private fun showState(loadState: LoadState, throwable: Throwable? = null) {
        // Failed changes only the loading, error and reload views, leaving content views and
        // button states as they were; any other state changes nothing.
        when (loadState) {
            LoadState.Loading -> {
                binding?.loadingView?.visibility = View.VISIBLE
                binding?.errorTextView?.visibility = View.GONE
                binding?.reloadButton?.visibility = View.GONE
                binding?.titleTextView?.visibility = View.GONE
                binding?.authorTextView?.visibility = View.GONE
                binding?.descriptionTextView?.visibility = View.GONE
                binding?.playVideoButton?.visibility = View.GONE
                binding?.relatedContentTitleTextView?.setText(R.string.loading)
                binding?.syncButton?.isEnabled = false
                binding?.shareButton?.isEnabled = false
            }

            LoadState.Failed -> {
                // Uses the user message derived from the throwable, or a generic text when there
                // is none.
                binding?.errorTextView?.text =
                    throwable?.let { it.getErrorUserMessage() }
                        ?: "An error occurred"
                binding?.errorTextView?.visibility = View.VISIBLE
                binding?.loadingView?.visibility = View.GONE
                binding?.reloadButton?.visibility = View.VISIBLE
            }

            LoadState.Loaded -> {
                binding?.loadingView?.visibility = View.GONE
                binding?.errorTextView?.visibility = View.GONE
                binding?.reloadButton?.visibility = View.GONE
                binding?.titleTextView?.visibility = View.VISIBLE
                binding?.authorTextView?.visibility = View.VISIBLE
                binding?.descriptionTextView?.visibility = View.VISIBLE
                binding?.playVideoButton?.visibility = View.VISIBLE
                binding?.syncButton?.isEnabled = true
                binding?.shareButton?.isEnabled = true
                // Content is bound only after the views are made visible.
                bindInterview()
            }

            else -> {}
        }
    }

    override fun onResume() {
        super.onResume()
        // Any transaction still open on this Realm is committed before the async query is created.
        if (realm.isInTransaction) {
            realm.commitTransaction()
        }
        // The Flowable emits again each time the matching results change, until syncDisposable is
        // disposed in onPause.
        syncDisposable = realm.where(Interview::class.java)
            .equalTo("id", interviewId)
            .findAllAsync()
            .asFlowable()
            .filter { interviews -> isLoaded(interviews) }
            .toObservable()
            .subscribe({ interviews ->
                           onInterviewsChanged(interviews)
                       },
                       { throwable ->
                           onLoadInterviewsError(throwable)
                       })
    }

    override fun onPause() {
        super.onPause()
        syncDisposable.dispose()
    }

    private fun setupRelatedContent() {
        // Related content needs the cached interview for its id, and it is always set before
        // loadRelatedContent is called.
        val interview = this.interview ?: return
        binding?.relatedContentTitleTextView?.setText(R.string.related_content)
        val context = this.context ?: return
        val mixedFeedAdapter =
            MixedFeedAdapter2(FeedType.RelatedToPost(interview.id), syncManager, context, FeedHeaderMode.NO_HEADERS)
        binding?.relatedContentRecyclerView?.adapter = mixedFeedAdapter
        binding?.relatedContentRecyclerView?.layoutManager = LinearLayoutManager(activity)
    }

    /**
     * The defaults reset the button when bindInterview runs, until the Realm stream reports the
     * stored status.
     */
    private fun updateSyncButton(downloadStatus: DownloadStatus = DownloadStatus.NotStarted,
                                 downloadProgress: Int = 0) {
        binding?.syncButton?.text = getString(downloadStatus.title)
        if (downloadStatus == DownloadStatus.Downloading) {
            // While downloading, the status title is treated as a format string, so a progress of
            // 40 is inserted into that title.
            binding?.syncButton?.text = String.format(getString(downloadStatus.title),
                                                      downloadProgress)
        }
        binding?.syncButton?.setCompoundDrawablesWithIntrinsicBounds(downloadStatus.icon,
                                                                     0,
                                                                     0,
                                                                     0)
    }

    private fun updateSyncVisibility() {
        val interview = this.interview ?: return
        // Visible only when the interview can sync and the user is logged in.
        binding?.syncButton?.visibility =
            if (interview.canSync && viewModel.isLoggedIn()) View.VISIBLE else View.GONE
    }

    private fun updateRelatedVisibility() {
        val interview = this.interview ?: return
        // An empty related list hides the section right away; otherwise the title reads loading
        // until the related callback arrives.
        if (interview.relatedContent.isEmpty()) {
            binding?.relatedContentGroup?.visibility = View.GONE
        } else {
            binding?.relatedContentTitleTextView?.setText(R.string.loading)
        }
    }

    private fun bindInterview() {
        // Local copies allow plain property access below instead of repeated null-safe calls.
        val binding = binding ?: return
        val interview = this.interview ?: return
        Picasso.get()
            .load(interview.thumbnailURL)
            .transform(RoundedCornersTransformation(10, 3))
            .into(binding.thumbnailImageView)
        binding.titleTextView.text = interview.title
        binding.authorTextView.text =
            String.format(getString(R.string.with_interviewee), interview.interviewee)
        binding.descriptionTextView.text = interview.description
        // Makes links in the description text clickable.
        binding.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
        updateSyncVisibility()
        updateSyncButton()
        updateRelatedVisibility()
    }

    private fun bindClickListeners() {
        // Each listener captures this interview instance rather than reading the field when
        // clicked.
        val interview = this.interview ?: return
        binding?.playVideoButton?.setOnClickListener { view ->
            onPlayVideoClick(interview,
                            view)
        }
        binding?.listenButton?.setOnClickListener { view ->
            onListenClick(interview,
                         view)
        }
        binding?.shareButton?.setOnClickListener { view -> onShareClick(view) }
        binding?.syncButton?.setOnClickListener { view ->
            onSyncClick(interview,
                        view)
        }
    }

    private fun onPlayVideoClick(interview: Interview, view: View) {
        // Without a context the tap is ignored.
        InterviewActions.playVideo(interview, context ?: return)
    }

    private fun onListenClick(interview: Interview, view: View) {
        InterviewActions.playAudio(interview, context ?: return)
    }

    private fun onShareClick(view: View) {
        // Uses the id argument, not the cached object, and requireActivity throws if the fragment
        // is detached.
        ShareHelper.shareContent(interviewId, PostType.Interview, requireActivity())
    }

    private fun onSyncClick(interview: Interview, view: View) {
        // Sync handling is passed to PostNavigator together with the shared sync manager.
        PostNavigator.handleSyncTap(interview, syncManager, context ?: return)
    }
}
