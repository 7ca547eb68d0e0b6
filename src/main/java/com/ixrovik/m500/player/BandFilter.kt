/*
 * Designs and runs a mono band-pass filter built from up to eight second-order sections. The
 * companion's design() fills a fixed eight-slot array with high-pass sections in slots 0..3 and
 * low-pass sections in slots 4..7. magnitudeDb() evaluates that cascade's gain at one frequency.
 * An instance applies whichever cascade is installed to sample buffers. Delay state lives in s1/s2
 * by slot index and persists across process() calls until reset() clears it.
 */
package com.ixrovik.m500.player

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Band-pass filter: an HPF at `loHz` plus an LPF at `hiHz`, each 8th-order
 * (four stacked Butterworth biquads). Mono audio.
 *
 * A limb that is not needed leaves its slots empty (null), and empty slots are
 * skipped by the cascade.
 *
 * Stateful: process() carries filter state between calls. Call reset() before
 * starting a new signal.
 */
class BandFilter {

    /** Coefficients for a single 2nd-order section (normalized so a0 = 1). */
    class Biquad(val b0: Double, val b1: Double, val b2: Double, val a1: Double, val a2: Double)

    /** A cascade of [MAX_SECTIONS] sections. Empty slots (null) are bypassed. */
    class Coeffs(val slots: Array<Biquad?>)

    companion object {
        const val MAX_SECTIONS = 8

        // Section Qs of an 8th-order Butterworth response: 1 / (2 cos(theta)).
        private val BUTTER_Q = doubleArrayOf(
            2.5629154477415055,
            0.8999762231364156,
            0.6013448869350453,
            0.5097955791041592,
        )

        /** Compose coefficients for a band-pass (HPF in slots 0..3 + LPF in
         *  slots 4..7). An HPF is only emitted above 20 Hz and an LPF only below
         *  0.47 × fs; the omitted limb's slots stay empty. */
        fun design(loHz: Double, hiHz: Double, fs: Double): Coeffs {
            // Near the band edges a limb is dropped rather than placed: loHz 15 leaves slots 0..3
            // empty, and at fs 48000 any hiHz of 22560 or more leaves slots 4..7 empty.
            val emitHpf = loHz > 20.0
            val emitLpf = hiHz < fs * 0.47
            // The corner frequencies are clamped as well: lo never drops below 10 Hz, and hi stays
            // under Nyquist yet at least 50 Hz above lo, so loHz 1000 with hiHz 1020 designs the
            // LPF at 1050 Hz.
            val lo = loHz.coerceAtLeast(10.0)
            val hi = hiHz.coerceAtMost(fs * 0.4995).let { if (it < lo + 50.0) lo + 50.0 else it }

            val s = arrayOfNulls<Biquad>(MAX_SECTIONS)
            if (emitHpf) for (i in 0..3) s[i] = highpass(lo, fs, BUTTER_Q[i])  // sections 0..3
            if (emitLpf) for (i in 0..3) s[4 + i] = lowpass(hi, fs, BUTTER_Q[i])  // sections 4..7
            return Coeffs(s)
        }

        /** Compute the cascade magnitude (dB) at `hz` for a [Coeffs]. */
        fun magnitudeDb(c: Coeffs, hz: Double, fs: Double): Double {
            // Each section's transfer function is evaluated on the unit circle, with the e^-jw and
            // e^-2jw terms expanded into cosine and sine parts.
            val w = 2.0 * PI * hz / fs
            val cw = cos(w); val sw = sin(w)
            val c2w = cos(2 * w); val s2w = sin(2 * w)
            // Section gains multiply, so an all-empty cascade leaves prod at 1 and returns 0 dB.
            var prod = 1.0
            for (bq in c.slots) {
                if (bq == null) continue
                val numRe = bq.b0 + bq.b1 * cw + bq.b2 * c2w
                val numIm = -(bq.b1 * sw + bq.b2 * s2w)
                val denRe = 1.0 + bq.a1 * cw + bq.a2 * c2w
                val denIm = -(bq.a1 * sw + bq.a2 * s2w)
                val numMag = sqrt(numRe * numRe + numIm * numIm)
                val denMag = sqrt(denRe * denRe + denIm * denIm)
                prod *= numMag / denMag
            }
            return 20.0 * log10(prod)
        }

        /**
         * Places both zeros at z = 1 for a high-pass response, then divides everything by a0.
         * process() and magnitudeDb() rely on this, since both treat the leading denominator term
         * as 1.
         */
        private fun highpass(f: Double, fs: Double, q: Double): Biquad {
            val w0 = 2 * PI * f / fs
            val cw = cos(w0)
            val alpha = sin(w0) / (2 * q)
            val a0 = 1 + alpha
            val b0 = (1 + cw) / 2
            val b1 = -(1 + cw)
            val b2 = b0
            val a1 = -2 * cw
            val a2 = 1 - alpha
            return Biquad(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)
        }

        /**
         * Same as highpass except for the numerator, whose zeros sit at z = -1 for a low-pass
         * response.
         */
        private fun lowpass(f: Double, fs: Double, q: Double): Biquad {
            val w0 = 2 * PI * f / fs
            val cw = cos(w0)
            val alpha = sin(w0) / (2 * q)
            val a0 = 1 + alpha
            val b0 = (1 - cw) / 2
            val b1 = 1 - cw
            val b2 = b0
            val a1 = -2 * cw
            val a2 = 1 - alpha
            return Biquad(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)
        }
    }

    private val s1 = DoubleArray(MAX_SECTIONS)
    private val s2 = DoubleArray(MAX_SECTIONS)
    @Volatile private var coeffs: Coeffs? = null  // null = bypass

    /**
     * Swapping coefficients leaves s1/s2 untouched, so old state carries into the new cascade
     * unless reset() is also called.
     */
    fun install(c: Coeffs?) { coeffs = c }

    fun reset() {
        for (i in 0 until MAX_SECTIONS) { s1[i] = 0.0; s2[i] = 0.0 }
    }

    /** Filter `n` mono samples in-place. Each section is a transposed Direct Form II biquad. */
    fun process(buf: FloatArray, n: Int) {
        val c = coeffs ?: return  // bypass when no cascade installed
        val slots = c.slots
        // Fast path: every slot null = identity, skip the loop entirely.
        if (slots.all { it == null }) return
        for (idx in 0 until n) {
            var x = buf[idx].toDouble()
            for (s in 0 until MAX_SECTIONS) {
                val bq = slots[s] ?: continue
                // The output uses the stored s1 first; then s1 and s2 are refilled from this input
                // and output for the next sample, and y becomes the next section's input.
                val y = bq.b0 * x + s1[s]
                s1[s] = bq.b1 * x - bq.a1 * y + s2[s]
                s2[s] = bq.b2 * x - bq.a2 * y
                x = y
            }
            buf[idx] = x.toFloat()
        }
    }
}
