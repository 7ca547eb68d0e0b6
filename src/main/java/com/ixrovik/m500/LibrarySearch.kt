/*
 * Decides whether a library row matches a search query by case-insensitive substring tests over
 * the recording name, note, mic name and mic note.
 */
package com.ixrovik.m500

internal object LibrarySearch {
    /**
     * Match heading + provenance: rec name, note, mic name, mic note, ignoring case.
     * Null fields never match. An empty/blank query matches every row.
     */
    fun rowMatches(
        query: String,
        name: String,
        note: String?,
        micName: String?,
        micNote: String?,
    ): Boolean {
        // Trimming first means a query of only spaces, such as "  ", counts as empty and matches
        // every row.
        val q = query.trim()
        if (q.isEmpty()) return true
        return name.contains(q, ignoreCase = true) ||
            (note?.contains(q, ignoreCase = true) == true) ||
            (micName?.contains(q, ignoreCase = true) == true) ||
            (micNote?.contains(q, ignoreCase = true) == true)
    }
}
