/*
 * Chooses the next files to transfer as a pure function: selectBatch removes duplicate,
 * already-synced and excluded names, orders the rest, and caps them, while stem supplies the key
 * for exclusion.
 */
package com.ixrovik.m500

/**
 * Pure incremental-sync selection logic. No Android types:
 * given the device's file list and the set of already-synced filenames, choose
 * the at-most-[maxBatch] new files to transfer.
 *
 * Ordering is oldest-first by [Candidate.dateAddedSec] with a stable filename
 * tiebreak so repeated syncs on the same input select the same batch.
 */
object SyncMath {

    /** One entry from the camera's file list. */
    data class Candidate(val name: String, val dateAddedSec: Long)

    data class Batch(val names: List<String>, val totalNew: Int)

    const val MAX_BATCH = 50

    /**
     * Lowercases and drops the last extension, so "IMG_01.JPG" gives "img_01"; a name whose only
     * dot comes first, like ".cfg", keeps it.
     */
    fun stem(name: String): String {
        val dot = name.lastIndexOf('.')
        return if (dot > 0) name.substring(0, dot).lowercase() else name.lowercase()
    }

    /**
     * Pick the next batch. [syncedNames] and [excludedStems] both exclude candidates.
     * [maxBatch] caps the returned list; [Batch.totalNew] is the count of all
     * unsynced, non-excluded files (so callers can show "N selected of M").
     */
    fun selectBatch(
        candidates: List<Candidate>,
        syncedNames: Set<String>,
        excludedStems: Set<String>,
        maxBatch: Int = MAX_BATCH,
    ): Batch {
        // The first candidate per name wins; syncedNames compares exact names, whereas
        // excludedStems must hold lowercase stems to match.
        val fresh = candidates
            .asSequence()
            .distinctBy { it.name }
            .filter { it.name !in syncedNames && stem(it.name) !in excludedStems }
            .sortedWith(compareBy({ it.dateAddedSec }, { it.name }))
            .toList()
        // totalNew is counted before take: 120 fresh files with maxBatch 50 yield 50 names and
        // totalNew 120.
        return Batch(fresh.take(maxBatch).map { it.name }, fresh.size)
    }

    /** Overload without excludedStems. */
    fun selectBatch(candidates: List<Candidate>, syncedNames: Set<String>, maxBatch: Int = MAX_BATCH): Batch =
        selectBatch(candidates, syncedNames, emptySet(), maxBatch)
}
