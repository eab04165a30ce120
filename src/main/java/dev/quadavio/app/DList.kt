package dev.quadavio.app

// A listing's state: the per-source parts, the loaded items, how many are
// shown, and whether a load is running or has failed.
data class DList(
    val parts: List<Part>,
    val items: List<Project> = emptyList(),
    val shown: Int = 0,
    val busy: Boolean = false,
    val error: String = "",
    val seen: Set<String> = emptySet()
) {
    val total get() = parts.sumOf { it.total }
    /**
     * Sort 2 only pages through loaded items. Other sorts can still fetch from any part that
     * hasn't failed and hasn't started or read all it reported.
     */
    fun hasMore(sort: Int) =
        if (sort == 2) shown < items.size
        else parts.any { it.error.isEmpty() && (!it.started || it.read < it.total) }
    /**
     * True when any single part reports more than 500 results.
     */
    fun azCut() = parts.any { it.total > 500 }
}
