/*
 * Turns a tile request (sample range, frequency band and output pixel size) into an FFT size, a
 * column count, a hop in samples and a number of windows per column. plan calls fftSizeFor,
 * columnsFor, hopFor and windowsPerColumn in that order, because each value depends on the ones
 * before it. It then lowers the windows per column, or caps the columns, so that the total number
 * of FFTs stays within MAX_FFTS.
 */
package com.ixrovik.m500.viz

import kotlin.math.max

/**
 * Tile quality policy — ONE place for the FFT/hop/column budget.
 *
 *   fft     = smallest power of two ≥ 256 with bin-Hz ≤ 1.5 × (f1-f0) / outH, capped at 16384
 *   columns = max(1, 2 × outW)
 *   hop     = max(1, (t1-t0) / columns)
 *   windowsPer = (hop > fft/2) ? min(hop/(fft/2), MAX_POOL) : 1
 *
 * [plan] then keeps columns × windowsPer within MAX_FFTS.
 */
object TilePolicy {
    const val MAX_FFT = 16384
    const val MIN_FFT = 256
    const val MAX_FFTS = 12000
    const val MAX_POOL = 12

    /** FFT size for the given output height over [f0,f1]Hz at [sampleRate]. */
    fun fftSizeFor(sampleRate: Int, f0Hz: Double, f1Hz: Double, outH: Int): Int {
        val span = (f1Hz - f0Hz).coerceAtLeast(1e-6)
        val targetBinHz = 1.5 * span / outH.coerceAtLeast(1)
        // For example, at sampleRate 384000 over 0..192000 Hz with outH 512, the target bin width
        // is 562.5 Hz, so about 683 bins are needed and the loop doubles 256 → 512 → 1024.
        val needed = sampleRate / targetBinHz                   // bins required
        var f = MIN_FFT
        while (f < needed && f < MAX_FFT) f = f shl 1
        return f.coerceIn(MIN_FFT, MAX_FFT)
    }

    /** Columns requested for a tile: 2× the output width. */
    fun columnsFor(outW: Int): Int = (outW * 2).coerceAtLeast(1)

    fun hopFor(t0: Long, t1: Long, columns: Int): Long = max(1L, (t1 - t0) / columns.coerceAtLeast(1))

    fun windowsPerColumn(hop: Long, fft: Int): Int {
        val half = (fft / 2).coerceAtLeast(1)
        // Counts how many half-overlapped windows fit in one hop. For example, with fft 1024 the
        // half is 512, so a hop of 3000 gives 5 windows and a hop of 20000 is capped at 12.
        return if (hop > half) (hop / half).toInt().coerceIn(1, MAX_POOL) else 1
    }

    data class TilePlan(val fft: Int, val columns: Int, val hop: Long, val wpc: Int)

    /**
     * The full plan for one tile: derive fft/columns/hop/wpc, then enforce MAX_FFTS by reducing
     * the windows per column, and if that is not enough, by capping the column count (with the
     * hop re-derived for it and one window per column).
     */
    fun plan(sampleRate: Int, t0: Long, t1: Long, f0Hz: Double, f1Hz: Double, outW: Int, outH: Int): TilePlan {
        val fft = fftSizeFor(sampleRate, f0Hz, f1Hz, outH)
        var columns = columnsFor(outW)
        var hop = hopFor(t0, t1, columns)
        var wpc = windowsPerColumn(hop, fft)
        /**
         * The product is taken as a Long so that a huge column count cannot overflow Int. For
         * example, outW 3000 gives 6000 columns, and at 5 windows per column that is 30000 FFTs,
         * so the windows per column drop to 12000 / 6000 = 2.
         */
        if (columns.toLong() * wpc > MAX_FFTS) {
            wpc = maxOf(1, MAX_FFTS / columns)
            // For example, outW 7000 gives 14000 columns, where even one window each exceeds
            // 12000, so the column count becomes 12000 and the hop is recomputed for that many
            // columns.
            if (columns.toLong() * wpc > MAX_FFTS) {            // too many columns even at one window each
                columns = MAX_FFTS
                hop = hopFor(t0, t1, columns)
                wpc = 1
            }
        }
        return TilePlan(fft, columns, hop, wpc)
    }
}
