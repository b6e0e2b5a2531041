/*
 * Immutable read-screen state whose defaults describe a loading screen with no rows.
 */
package app.readnote

data class ReadNoteViewState(
    val loading: Boolean = true,
    val error: Throwable? = null,
    val readNoteList: List<ReadNoteItem> = emptyList(),
    val bigIdeasSize: Int = 0
)
