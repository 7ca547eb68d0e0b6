/*
 * Converts a float sample stream from one rate to another chunk by chunk, carrying state across
 * calls. process appends each chunk to a history buffer, steps a fractional read position by delta
 * per output, and filters around it with the current kernel. It then drops history no later output
 * can reach. Assigning delta alone leaves the existing kernel in place; a new table comes from
 * buildKernel and installKernel.
 */
package com.ixrovik.m500.player

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Polyphase windowed-sinc resampler. Each phase of the kernel is precomputed
 * and normalized, and neighbouring phases are interpolated per output sample.
 *
 * The kernel is Kaiser (β=9) and its cutoff scales with the decimation ratio
 * (c = 1/max(1,delta)). Tap count scales the same way (~24 per unit of delta).
 *
 * [installKernel] may be called from another thread; the next [process] call
 * picks the new table up via the volatile reference. The history buffer grows
 * only when a chunk does not fit.
 */
class Resampler(initialDelta: Double) {

    // Input samples consumed per output sample.
    @Volatile var delta: Double = if (initialDelta > 0) initialDelta else 1.0

    /**
     * table holds PHASES + 1 rows of taps coefficients, row p serving fractional offset p /
     * PHASES; the extra row lets interpolation read row p0 + 1 when p0 is PHASES - 1.
     */
    class Kernel(val taps: Int, val table: FloatArray)

    @Volatile private var kernel: Kernel = buildKernel(delta)

    /** Install a (pre-built) kernel; takes effect at the next [process]. */
    fun installKernel(k: Kernel) { kernel = k }

    // Input history; `pos` is measured from hist[0].
    private var hist = FloatArray(16384)
    private var histLen = 0
    private var pos = 0.0

    fun reset() { histLen = 0; pos = 0.0 }

    /** Resample [inLen] samples of [input] into [out]; returns frames written. */
    fun process(input: FloatArray, inLen: Int, out: FloatArray): Int {
        // Reading the kernel once keeps a concurrent install from mixing two tables inside one
        // chunk.
        val k = kernel
        val t = k.taps
        val halfT = t / 2 // output at position p needs input up to floor(p)+halfT
        val table = k.table
        val d = delta

        if (histLen + inLen > hist.size) growHist(histLen + inLen)
        System.arraycopy(input, 0, hist, histLen, inLen)
        histLen += inLen

        var outN = 0
        val cap = out.size
        var p = pos
        while (outN < cap) {
            val i0 = floor(p).toInt()
            // With 24 taps the window spans floor(p) - 11 to floor(p) + 12, so output waits until
            // that last index is stored; the loop also ends once out is full.
            if (i0 + halfT >= histLen) break // need more input
            val frac = p - i0
            val pf = frac * PHASES
            // e.g. frac 0.3 gives pf 153.6, row 153 and weight 0.6; the clamp covers a frac so
            // close to 1 that pf reaches PHASES.
            val p0 = pf.toInt().coerceAtMost(PHASES - 1)
            val w = (pf - p0).toFloat()
            val b0 = p0 * t
            val b1 = b0 + t
            val leftIdx = i0 - (halfT - 1)
            var acc = 0f
            var ti = 0
            while (ti < t) {
                // Linear interpolation between the two neighbouring polyphase rows.
                var c = table[b0 + ti]
                c += (table[b1 + ti] - c) * w
                val idx = leftIdx + ti
                // Indices before the first stored sample read as zero.
                val s = if (idx in 0 until histLen) hist[idx] else 0f
                acc += c * s
                ti++
            }
            out[outN++] = acc
            p += d
        }
        pos = p

        // Trim samples no future output will ever read.
        val keepFrom = max(0, floor(pos).toInt() - (halfT - 1))
        if (keepFrom > 0) {
            val remain = histLen - keepFrom
            if (remain > 0) System.arraycopy(hist, keepFrom, hist, 0, remain)
            histLen = if (remain > 0) remain else 0
            pos -= keepFrom
        }
        return outN
    }

    private fun growHist(need: Int) {
        var n = hist.size
        while (n < need) n *= 2
        hist = hist.copyOf(n)
    }

    companion object {
        const val PHASES = 512
        private const val BETA = 9.0

        // Modified Bessel I0 (Kaiser window).
        private fun i0(x: Double): Double {
            var sum = 1.0
            var term = 1.0
            val half = x / 2.0
            for (kk in 1..999) {
                term *= (half * half) / (kk.toDouble() * kk)
                sum += term
                // Sums the power series of (x/2)^2k / (k!)^2 until a term falls below 1e-12 of the
                // total.
                if (term < 1e-12 * sum) break
            }
            return sum
        }

        /**
         * Build the Kaiser polyphase kernel for resample [delta] (input samples per
         * output sample). Cutoff c = 1/max(1,delta); tap count scales with delta.
         */
        fun buildKernel(delta: Double): Kernel {
            val d = if (delta > 0) delta else 1.0
            val c = min(1.0, 1.0 / d)            // cutoff fraction of Nyquist
            // e.g. delta 2.0 gives cutoff 0.5 and 48 taps, while any delta up to 1 gives cutoff 1
            // and 24 taps.
            var t = ceil(24.0 * max(1.0, d)).toInt()
            if (t % 2 != 0) t++                  // even tap count
            if (t < 2) t = 2
            val halfT = t / 2
            val i0b = i0(BETA)
            val table = FloatArray(t * (PHASES + 1))
            for (p in 0..PHASES) {
                val frac = p.toDouble() / PHASES
                val base = p * t
                var sum = 0.0
                for (ti in 0 until t) {
                    // Offsets run from -(halfT - 1) - frac to halfT - frac, matching the window
                    // that process reads from leftIdx.
                    val x = (ti - (halfT - 1)) - frac          // tap position relative to output
                    val sinc = if (abs(x) < 1e-9) {
                        c
                    } else {
                        sin(PI * c * x) / (PI * x)
                    }
                    val r = x / halfT
                    // r reaches 1 only at the last tap of phase 0, which therefore gets weight
                    // zero.
                    val win = if (abs(r) >= 1.0) 0.0 else i0(BETA * sqrt(1.0 - r * r)) / i0b
                    val v = sinc * win
                    table[base + ti] = v.toFloat()
                    sum += v
                }
                // Scaling each row to sum to one keeps a constant input at the same level whatever
                // the fractional offset.
                if (sum != 0.0) {                       // normalize each phase to unity gain
                    val inv = (1.0 / sum).toFloat()
                    for (ti in 0 until t) table[base + ti] *= inv
                }
            }
            return Kernel(t, table)
        }
    }
}
