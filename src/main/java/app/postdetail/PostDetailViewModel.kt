/*
 * Fetches a post and its related posts from FeedRepository on an IO thread and reports the outcome
 * on the main thread through two optional callbacks, one per kind of load. Callers register
 * callbacks with the setters before starting a load. The callbacks receive null on success or the
 * Throwable on failure, and the fetched data itself is never passed on. Subscriptions from both
 * load methods go into one shared CompositeDisposable, which clearDisposables empties so pending
 * fetches stop reporting. Login state is read straight from AccountRepository.
 */
package app.postdetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.account.AccountRepository
import app.account.FeedRepository
import api.getErrorDescription
import logging.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.realm.RealmObject
import io.realm.RealmList
import me.optimize.data.model.Post
import me.optimize.data.model.PostType
import io.reactivex.Observable

class PostDetailViewModel(
    private val dataProvider: FeedRepository,
    private val userProvider: AccountRepository
) : ViewModel() {
    /**
     * Stays null until setContentCallback runs; while it is null, results of loadContent are
     * dropped without notice.
     */
    private var contentCallback: ((Throwable?) -> Unit)? = null
    private var relatedCallback: ((Throwable?) -> Unit)? = null

    /**
     * Holds only the subscriptions made by loadContent and loadRelatedContent; subscriptions to
     * fetchRelatedContentObservable belong to the caller.
     */
    private val disposables = CompositeDisposable()

    /**
     * The loaded object is ignored, and the elvis turns a missing callback into Unit so the
     * expression type still fits.
     */
    private fun onContentLoaded(realmObject: RealmObject?): Unit =
        contentCallback?.invoke(null) ?: Unit

    private fun onContentError(e: Throwable): Unit {
        Logger.error("Fetch content failed: ${e.getErrorDescription()}")
        // After logging, the callback (if any) gets the error, and the block returns.
        contentCallback?.invoke(e).run { return }
    }

    private fun onRelatedLoaded(list: List<Array<Any?>>): Unit =
        relatedCallback?.invoke(null) ?: Unit

    private fun onRelatedError(e: Throwable): Unit {
        Logger.error("Fetch generic content failed: ${e.getErrorDescription()}")
        relatedCallback?.invoke(e).run { return }
    }

    /**
     * Disposes pending fetches but keeps the container usable, so later loads can still be added.
     */
    fun clearDisposables(): Unit =
        disposables.clear()

    /**
     * Earlier loads are not cancelled, so repeated calls can each invoke the callback.
     */
    fun loadContent(id: String, type: PostType) {
        val subscription = dataProvider.fetchPost(id, type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { realmObject -> onContentLoaded(realmObject) },
                { e -> onContentError(e) }
            )
        disposables.add(subscription)
    }

    // With nothing to fetch, the callback is told at once.
    fun loadRelatedContent(relatedContent: RealmList<Post>?): Unit =
        relatedContent?.takeIf { related -> related.isNotEmpty() }
            ?.let { related ->
                val subscription = dataProvider.fetchGenericContent(related)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { list -> onRelatedLoaded(list) },
                        { e -> onRelatedError(e) }
                    )
                disposables.add(subscription)
                // Without this Unit, the let would yield the Boolean from add, and the expression
                // would not match the Unit return type.
                Unit
            } ?: (relatedCallback?.invoke(null) ?: Unit)

    // Only completion matters to callers; the fetched list is dropped.
    fun fetchRelatedContentObservable(relatedContent: RealmList<Post>): Observable<Unit> =
        dataProvider.fetchGenericContent(relatedContent)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { list ->
                Unit
            }

    fun isLoggedIn(): Boolean =
        userProvider.isLoggedIn

    fun isLoggedOut(): Boolean =
        userProvider.isLoggedIn.not()

    /**
     * In-flight fetches keep running; their results are simply not delivered.
     */
    fun clearCallbacks(): Unit {
        contentCallback = null
        relatedCallback = null
    }

    fun setContentCallback(callback: (Throwable?) -> Unit): Unit =
        run { contentCallback = callback }

    fun setRelatedCallback(callback: (Throwable?) -> Unit): Unit =
        run { relatedCallback = callback }

    class Factory(
        private val dataProvider: FeedRepository,
        private val userProvider: AccountRepository
    ) : ViewModelProvider.NewInstanceFactory() {
        /**
         * Ignores modelClass and always builds a PostDetailViewModel, cast unchecked to T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PostDetailViewModel(dataProvider, userProvider) as T
    }
}
