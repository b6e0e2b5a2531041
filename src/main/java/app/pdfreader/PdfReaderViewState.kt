/*
 * Immutable snapshot of the reader's loading, file, title and error state.
 */
package app.pdfreader

data class PdfReaderViewState(
  val isLoading: Boolean = true,
  val downloadFile: String = "",
  val title: String = "",
  val error: Throwable? = null
)
