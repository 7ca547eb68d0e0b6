/*
 * Samples the USB stream into sync anchors that pair a monotonic timestamp with a byte
 * position, throttled by elapsed time rather than by bytes, and keeps only anchors from the
 * current segment so sliceForCurrentSegment can hand them out. The clock is a constructor
 * parameter that defaults to elapsedRealtimeNanos.
 */
package com.ixrovik.m500

import android.os.SystemClock
import com.ixrovik.m500.prov.ProvenanceJson

/**
 * Records at most one (monotonic-clock, stream-position) sync anchor per second of
 * incoming USB-stream bytes.
 */
class UsbAnchorLog(private val nanoClock: () -> Long = { SystemClock.elapsedRealtimeNanos() }) {

    /**
     * Called for received bytes; records an anchor only when none has been taken
     * within the last [ANCHOR_INTERVAL_NS].
     *
     * @param cumulativeBytes total bytes received on the stream so far.
     */
    fun onBytes(cumulativeBytes: Long) {
        val now = nanoClock()
        // haveAnchor makes the very first call always record, whatever the clock reads; after an
        // anchor at 0 ns, a call at 0.5 s is skipped and the first call at or after 1 s records.
        if (haveAnchor && now - lastAnchorNs < ANCHOR_INTERVAL_NS) return
        lastAnchorNs = now
        haveAnchor = true
        val anchor = ProvenanceJson.SyncAnchor(now, cumulativeBytes)
        synchronized(lock) { anchors.add(anchor) }
    }

    /**
     * Marks the start of a new segment. Any anchors whose stream-position lies
     * before the new segment are dropped.
     *
     * @param cumulativeBytes cumulative stream position at segment start.
     */
    fun markSegmentStart(cumulativeBytes: Long) {
        synchronized(lock) {
            segmentMark = cumulativeBytes
            // Anchors at exactly cumulativeBytes are kept, and lastAnchorNs is untouched, so the
            // throttle still runs from the previous anchor.
            anchors.removeAll { it.streamPos < cumulativeBytes }
        }
    }

    /** Anchors belonging to the current segment. */
    fun sliceForCurrentSegment(): List<ProvenanceJson.SyncAnchor> = synchronized(lock) {
        AnchorMath.slice(anchors, segmentMark)
    }

    private val lock = Any()
    private val anchors = ArrayList<ProvenanceJson.SyncAnchor>()
    private var segmentMark = 0L
    private var lastAnchorNs = 0L
    private var haveAnchor = false

    companion object {
        const val ANCHOR_INTERVAL_NS = 1_000_000_000L
    }
}
