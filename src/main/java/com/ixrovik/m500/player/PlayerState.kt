/*
 * Holds app-wide player settings and transport state as state flows that the player writes and the
 * UI observes, plus a small locked cache of overviews keyed by uri and modification time.
 * resetTransport is the per-file reset and leaves speed, gain, mode and stream choices untouched.
 */
package com.ixrovik.m500.player

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow

/** Shared between the player (producer) and UI (consumer). */
object PlayerState {
    data class Position(val fileSample: Long, val totalSamples: Long, val playing: Boolean) {
        /**
         * A zero or negative total yields 0 instead of dividing; e.g. sample 500 of 2000 gives
         * 0.25.
         */
        val fraction: Float get() = if (totalSamples > 0) fileSample.toFloat() / totalSamples else 0f
    }
    val position = MutableStateFlow(Position(0, 0, false))
    val speedDivisor = MutableStateFlow(10)
    val gainDb = MutableStateFlow(0f)
    val normalize = MutableStateFlow(false)
    val mode = MutableStateFlow(PlayerMode.EXPANSION)
    val heterodyneHz = MutableStateFlow(45000f)

    // Loop points: sample positions in the playing file; null = unset.
    val loopA = MutableStateFlow<Long?>(null)
    val loopB = MutableStateFlow<Long?>(null)

    // Selected frequency bands per stream; null = none.
    data class Band(val loHz: Float, val hiHz: Float)
    val bandUs = MutableStateFlow<Band?>(null)
    val bandMic = MutableStateFlow<Band?>(null)
    // Time of the last clip in ms; 0 = never.
    val lastClipAtMs = MutableStateFlow(0L)
    val scanProgress = MutableStateFlow(1f)   // 0..1
    val scanProgressMic = MutableStateFlow(1f)
    val streamSel = MutableStateFlow(StreamSel.US)
    val spectraSource = MutableStateFlow(StreamSel.US)

    // Clears position, loop points, bands and clip time for a new file.
    fun resetTransport(totalSamples: Long) {
        position.value = Position(0L, totalSamples, false)
        loopA.value = null; loopB.value = null
        bandUs.value = null; bandMic.value = null
        lastClipAtMs.value = 0L
    }

    // Small access-ordered LRU of overviews keyed by (uri, dateModified); keeps at most 4.
    private data class Key(val uri: Uri, val dateModified: Long)
    /**
     * With access order on, a lookup also reorders entries, so even reads change the map and need
     * the lock; the fifth distinct key evicts the least recently used one.
     */
    private val cache = object : LinkedHashMap<Key, Overview>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, Overview>) = size > 4
    }
    @Synchronized
    fun cachedOverview(uri: Uri, dateModified: Long): Overview? = cache[Key(uri, dateModified)]
    @Synchronized
    fun putOverview(uri: Uri, dateModified: Long, overview: Overview) {
        // A new dateModified makes a new key, so a changed file misses its old entry, which then
        // ages out.
        cache[Key(uri, dateModified)] = overview
    }
}
