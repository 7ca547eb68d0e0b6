/*
 * Computes the MIC-frame offset that lines up the 500 kHz US stream with the 48 kHz MIC stream,
 * using timing anchors from each clip's sync metadata. compute() turns each US anchor into an
 * estimate of the MIC frame at US position zero and takes the median; without anchors it uses the
 * start-time difference. micFrameFor() then rescales a US sample index by 48000/500000 and adds
 * that offset. Example: US sample 500000 with offset 960 gives 48000 + 960 = 48960.
 */
package com.ixrovik.m500.player

import com.ixrovik.m500.prov.ProvenanceJson
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Pure, Android-free sample-offset math for aligning the US and MIC streams during seek/play.
 */
object SyncOffset {
    private const val NS_PER_SEC = 1_000_000_000.0
    private const val US_RATE = 500_000.0
    private const val MIC_RATE = 48_000.0

    /**
     * Offset, in MIC frames, to add to a rate-scaled US sample position to get the matching MIC frame.
     *
     * Prefers the median over the US anchors, each paired with the MIC anchor nearest in elapsed time. When either
     * clip has no anchors, falls back to the start-elapsed delta; 0 when either start stamp is missing.
     */
    fun compute(usMeta: ProvenanceJson.SyncMeta?, micMeta: ProvenanceJson.SyncMeta?): Double {
        val usA = usMeta?.anchors.orEmpty()
        val micA = micMeta?.anchors.orEmpty()
        if (usA.isNotEmpty() && micA.isNotEmpty()) {
            val deltas = ArrayList<Double>(usA.size)
            for (u in usA) {
                // US anchor time shifted back by its stream position; paired with the nearest MIC anchor by elapsed time.
                val tUs0 = u.elapsedRealtimeNs - u.streamPos / 2.0 * 2000.0
                var best = micA[0]
                var bestDt = Long.MAX_VALUE
                for (m in micA) {
                    // The strict less-than keeps the earliest MIC anchor on ties; starting from
                    // Long.MAX_VALUE guarantees the first anchor is always taken as a candidate.
                    val dt = abs(m.elapsedRealtimeNs - u.elapsedRealtimeNs)
                    if (dt < bestDt) { bestDt = dt; best = m }
                }
                // Projects the chosen MIC anchor's frame to the time tUs0. Example: tUs0 10 ms
                // after a MIC anchor at frame 1000 gives 1000 + 0.01 * 48000 = 1480.
                deltas.add(best.streamPos + (tUs0 - best.elapsedRealtimeNs) * MIC_RATE / NS_PER_SEC)
            }
            // The median keeps one badly paired or jittery anchor from skewing the result, as an
            // average would.
            return median(deltas)
        }
        // Fallback: start-elapsed delta when anchors are missing on either file.
        val usStart = usMeta?.startElapsedRealtimeNs
        val micStart = micMeta?.startElapsedRealtimeNs
        // Example: a US start 20 ms after the MIC start gives 0.02 * 48000 = 960 frames.
        if (usStart != null && micStart != null) return (usStart - micStart) * MIC_RATE / NS_PER_SEC
        return 0.0
    }

    /** MIC sample offset matching a US sample offset, given the computed offset. */
    fun micFrameFor(usSample: Long, offsetFrames: Double, micRate: Int = MIC_RATE.toInt(), usRate: Int = US_RATE.toInt()): Long =
        (usSample.toDouble() * micRate / usRate + offsetFrames).roundToLong()

    private fun median(values: List<Double>): Double {
        if (values.isEmpty()) return 0.0
        val s = values.sorted()
        val n = s.size
        // With an even count the two middle values are averaged; for example, [1, 2, 4, 9] gives
        // 3.0.
        return if (n % 2 == 1) s[n / 2] else (s[n / 2 - 1] + s[n / 2]) * 0.5
    }
}
