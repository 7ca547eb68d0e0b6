/*
 * Computes the unscaled DFT of n real samples with one complex FFT of half the length. Even and
 * odd samples become the real and imaginary parts of a length-m sequence. That sequence is loaded
 * in bit-reversed order, transformed in place by radix-2 butterflies, and then split into bins
 * 0..n/2. All tables and buffers are built once, and each transform call overwrites re and im, so
 * they must be read before the next call.
 */
package com.ixrovik.m500.viz

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Real-input FFT for power-of-two N >= 4.
 *
 * Usage:
 *   val fft = RealFft(2048)
 *   val x = FloatArray(2048)       // windowed time samples
 *   fft.transform(x)                // result in fft.re / fft.im, bins 0..N/2
 *
 * Twiddles are precomputed once (angles computed in double precision, stored
 * as float). All scratch buffers are allocated in the constructor, so transform()
 * does no allocation.
 */
class RealFft(private val n: Int) {
    private val m = n / 2
    private val cosT = FloatArray(m / 2)   // twiddles for the length-m complex FFT
    private val sinT = FloatArray(m / 2)
    private val cosU = FloatArray(m + 1)   // twiddles for the real->complex combine (N)
    private val sinU = FloatArray(m + 1)
    private val rev = IntArray(m)
    private val zr = FloatArray(m)
    private val zi = FloatArray(m)

    /** Result: re[0..N/2], im[0..N/2] for the lower Hermitian half. Reused across calls. */
    val re = FloatArray(m + 1)
    val im = FloatArray(m + 1)

    /**
     * n and (n - 1) clears the lowest set bit, so it is zero only for powers of two; n = 12 gives
     * 8 and is rejected.
     */
    init { require(n >= 4 && (n and (n - 1)) == 0) { "n must be a power of two >= 4" } }

    init {
        for (k in 0 until m / 2) {
            // Only half a circle is stored because a stage of length len reads index o·m/len with
            // o < len/2, which always stays below m/2.
            val a = -2.0 * PI * k / m
            cosT[k] = cos(a).toFloat()
            sinT[k] = sin(a).toFloat()
        }
        for (k in 0..m) {
            val a = -PI * k / m
            cosU[k] = cos(a).toFloat()
            sinU[k] = sin(a).toFloat()
        }
        // Counts upward in reversed bit order by carrying from the top bit down; for m = 8, rev
        // becomes 0,4,2,6,1,5,3,7.
        var j = 0
        for (i in 0 until m) {
            rev[i] = j
            var bit = m shr 1
            while ((j and bit) != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
        }
    }

    /** x: size N, real samples. After return re/im hold bins 0..N/2. */
    fun transform(x: FloatArray) {
        // Pack even/odd samples into a length-m complex sequence, bit-reverse permuted.
        for (k in 0 until m) {
            val r = rev[k]
            zr[k] = x[2 * r]
            zi[k] = x[2 * r + 1]
        }

        // Iterative radix-2 DIT.
        var len = 2
        while (len <= m) {
            val half = len shr 1
            val step = m / len
            var base = 0
            while (base < m) {
                var tw = 0
                for (o in 0 until half) {
                    val i0 = base + o
                    val i1 = i0 + half
                    val wr = cosT[tw]; val wi = sinT[tw]; tw += step
                    val tr = zr[i1] * wr - zi[i1] * wi
                    val ti = zr[i1] * wi + zi[i1] * wr
                    zr[i1] = zr[i0] - tr; zi[i1] = zi[i0] - ti
                    zr[i0] = zr[i0] + tr; zi[i0] = zi[i0] + ti
                }
                base += len
            }
            len = len shl 1
        }

        // Split the length-m complex result into the real N-point spectrum.
        for (k in 0..m) {
            // Masking with m - 1 wraps index m to 0, so k = 0 and k = m both pair Z[0] with itself
            // and give the DC and Nyquist bins.
            val ka = k and (m - 1)
            val kb = (m - k) and (m - 1)
            val ar = zr[ka]; val ai = zi[ka]
            val br = zr[kb]; val bi = -zi[kb]
            // E = (Z[k] + conj Z[m-k])/2 is the spectrum of the even samples and O = (Z[k] - conj
            // Z[m-k])/2i is that of the odd ones; X[k] = E + O·e^(-iπk/m).
            val er = 0.5f * (ar + br)
            val ei = 0.5f * (ai + bi)
            val oddRe = 0.5f * (ai - bi)
            val oddIm = -0.5f * (ar - br)
            re[k] = er + cosU[k] * oddRe - sinU[k] * oddIm
            im[k] = ei + cosU[k] * oddIm + sinU[k] * oddRe
        }
    }
}
