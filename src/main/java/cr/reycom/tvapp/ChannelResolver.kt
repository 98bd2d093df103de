/*
 * Finds the index of a stream by its id first, then by its name, and returns -1 when nothing
 * matches or the list is empty.
 */
package cr.reycom.tvapp

fun resolveChannelIndex(streams: List<LiveStream>, byId: Int?, byName: String?): Int {
    if (streams.isEmpty()) return -1
    if (byId != null) {
        val i = streams.indexOfFirst { it.streamId == byId }
        if (i >= 0) return i
    }
    val q = byName?.trim().orEmpty()
    if (q.isNotEmpty()) {
        // A case-insensitive exact match wins over a substring match, so "news" picks "News"
        // before "World News".
        val exact = streams.indexOfFirst { it.name.trim().equals(q, ignoreCase = true) }
        if (exact >= 0) return exact
        val contains = streams.indexOfFirst { it.name.contains(q, ignoreCase = true) }
        if (contains >= 0) return contains
    }
    return -1
}
