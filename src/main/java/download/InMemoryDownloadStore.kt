package download

class InMemoryDownloadStore(namespace: String) {
    private val lock: Any = Any()
    private val downloads = LinkedHashMap<Int, SessionViewModel>()

    fun put(id: Int, download: SessionViewModel) {
        synchronized(lock) { downloads.put(id, download) }
    }

    fun clear() {
        synchronized(lock) { downloads.clear() }
    }

    operator fun contains(id: Int): Boolean {
        return synchronized(lock) { downloads.containsKey(id) }
    }

    /**
     * Returns a copy in insertion order, so callers iterate without holding the lock.
     */
    fun getDownloads(): List<SessionViewModel> {
        return synchronized(lock) { downloads.values.toList() }
    }

    /**
     * Marks the entry interrupted before removing it. removeQuietly skips that flag.
     */
    fun remove(id: Int) {
        synchronized(lock) {
            downloads[id]?.setInterrupted(true)
            downloads.remove(id)
        }
    }

    fun removeQuietly(id: Int) {
        synchronized(lock) { downloads.remove(id) }
    }
}
