/*
 * Produces the read-screen state for one note id, preferring a Realm-cached note and otherwise
 * fetching it through the repository. Both paths pass the note through the interactor to build the
 * rows, and the factory gives each new view model the same two dependencies.
 */
package app.readnote

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.account.FeedRepository
import api.getErrorUserMessage
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import me.optimize.data.model.Note
import me.optimize.data.model.PostType
import timber.log.Timber

class ReadNoteViewModel(
    private val dataProvider: FeedRepository,
    private val interactor: ReadNoteInteractor
) : ViewModel() {

  fun loadNote(id: String): Observable<ReadNoteViewState> {
    val realm = Realm.getDefaultInstance()
    val cachedNote = realm
        .where(Note::class.java)
        .equalTo("id", id).findFirst()

    // A cached note without big ideas is treated as incomplete and fetched again.
    if (cachedNote != null && !cachedNote.bigIdeas.isEmpty()) {
      return Observable.just<ReadNoteViewState>(
          ReadNoteViewState(
              loading = false,
              readNoteList = interactor.buildItems(cachedNote),
              bigIdeasSize = cachedNote.bigIdeas.size
          )
      )
    }

    // Because observeOn comes before map, the rows are built on the main thread.
    return dataProvider.fetchPost(id, PostType.Note)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .map { post ->
          val note = post as Note

          Timber.v("Reading note $id")

          ReadNoteViewState(
              loading = false,
              readNoteList = interactor.buildItems(note),
              bigIdeasSize = note.bigIdeas.size
          )
        }
        .onErrorReturn { error: Throwable ->
          Timber.e("Error while reading note ${id}: ${error.getErrorUserMessage()}")

          // The error state keeps the default empty list and zero big ideas.
          ReadNoteViewState(loading = false, error = error)
        }
  }

  class ReadNoteViewModelFactory(private val dataProvider: FeedRepository,
                                 private val interactor: ReadNoteInteractor) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      @Suppress("UNCHECKED_CAST")
      return ReadNoteViewModel(dataProvider, interactor) as T
    }
  }
}
