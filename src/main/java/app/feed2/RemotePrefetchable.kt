package app.feed2

/** Reports whether more remote content can follow and the last loading error
 */
interface RemotePrefetchable
{
    // Null while loading succeeds; a non-null value turns the footer into an error message.
    fun getError(): Throwable?
    fun hasMore(): Boolean
}
