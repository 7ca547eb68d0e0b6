/*
 * Picks a dB range for a colour ramp from a batch of power values. Each value becomes dB relative
 * to refPower and is counted into a half-dB histogram. Cumulative counts then give a low
 * percentile as the floor and a high percentile as the ceiling, widened to at least MIN_SPAN_DB.
 */
package com.ixrovik.m500.viz

import kotlin.math.log10

/**
 * Pure, Android-free auto-contrast dB-range derivation.
 * Takes a linear power-cell FloatArray plus a ref power, and returns the (dbMin, dbMax)
 * the noise-floor / peak colour ramp should span.
 */
object ContrastMath {
    const val FALLBACK_MIN_DB = -100f
    const val FALLBACK_MAX_DB = -30f
    /** Histogram dB range, 0.5 dB bins across a wide span. */
    const val HIST_LO_DB = -140f
    const val HIST_HI_DB = 0f
    const val BINS_PER_DB = 2
    /** Noise-floor percentile — below this fraction of cells is "floor". */
    const val FLOOR_FRACTION = 0.02
    /** Signal-ceiling percentile — above this fraction of cells is "peak". */
    const val CEIL_FRACTION = 0.998
    /** Always span at least this many dB so the ramp never collapses. */
    const val MIN_SPAN_DB = 20f
    private const val BIN_COUNT = ((HIST_HI_DB - HIST_LO_DB) * BINS_PER_DB).toInt() // 280

    data class Range(val dbMin: Float, val dbMax: Float)

    fun deriveRange(powers: FloatArray, count: Int, refPower: Double): Range {
        // Only the first count entries are read, and an empty batch returns the fallback range.
        if (count <= 0) return Range(FALLBACK_MIN_DB, FALLBACK_MAX_DB)
        val hist = IntArray(BIN_COUNT)
        for (i in 0 until count) {
            // The 1e-12 keeps a zero power out of log10(0). A value at -60 dB lands in bin (-60 +
            // 140) * 2 = 160, and values outside -140..0 dB go to the end bins.
            val db = (10.0 * log10((powers[i] + 1e-12) / refPower)).toFloat()
            var bin = ((db - HIST_LO_DB) * BINS_PER_DB).toInt()
            if (bin < 0) bin = 0
            if (bin >= BIN_COUNT) bin = BIN_COUNT - 1
            hist[bin]++
        }
        val floorThresh = count * FLOOR_FRACTION
        val ceilThresh = count * CEIL_FRACTION
        var floorBin = 0
        var ceilBin = BIN_COUNT - 1
        var cum = 0L
        // With 1000 cells the thresholds are 20 and 998. floorBin ends as the last bin whose
        // running count is still within the floor threshold, or stays 0 if the first bin alone
        // exceeds it; the loop stops at the first bin that reaches the ceiling threshold.
        for (b in 0 until BIN_COUNT) {
            cum += hist[b]
            if (cum <= floorThresh) floorBin = b
            if (cum >= ceilThresh) { ceilBin = b; break }
        }
        var dbMin = HIST_LO_DB + floorBin / BINS_PER_DB.toFloat()
        var dbMax = HIST_LO_DB + (ceilBin + 1) / BINS_PER_DB.toFloat()
        if (dbMax - dbMin < MIN_SPAN_DB) dbMin = dbMax - MIN_SPAN_DB
        // If ceilBin is 5, dbMax is -137 and the widened dbMin is -157, so this resets the range
        // to -140..-120.
        if (dbMin < HIST_LO_DB) { dbMin = HIST_LO_DB; dbMax = dbMin + MIN_SPAN_DB } // never below the histogram floor
        return Range(dbMin, dbMax)
    }
}
