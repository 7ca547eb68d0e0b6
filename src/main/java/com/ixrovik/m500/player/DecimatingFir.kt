/*
 * Low-pass filters a 500 kHz float stream with a 201-tap Kaiser-windowed sinc and keeps every
 * tenth output, giving 50 kHz. process appends each chunk to one buffer, then emits one dot
 * product per 10-sample step while a full window fits. It then shifts the unused tail to the
 * front, so filtering continues across calls; reset drops that tail.
 */
package com.ixrovik.m500.player

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 500 kHz in → 50 kHz out.
 * Low-pass FIR (22 kHz, Kaiser β=8.6, 201 taps) + 10:1 decimation.
 * Filters continuously across chunk boundaries.
 */
class DecimatingFir {
    private var buf = FloatArray(1 shl 13)
    private var bufLen = 0
    private var pos = 0

    fun reset() { bufLen = 0; pos = 0 }

    // When out fills up, the remaining input carries over to the next call.
    // Returns the number of samples written to out.
    fun process(input: FloatArray, inLen: Int, out: FloatArray): Int {
        // Accumulate the input, growing the buffer when needed.
        if (bufLen + inLen > buf.size) {
            grow(bufLen + inLen)
        }
        input.copyInto(buf, bufLen, 0, inLen)
        bufLen += inLen

        var outN = 0
        val cap = out.size
        // Example: an empty buffer plus 1000 samples gives windows at pos 0 to 790, so 80 outputs,
        // and keeps the last 200 samples for the next call.
        while (pos + NT <= bufLen && outN < cap) {
            var acc = 0f
            var k = 0
            var j = pos
            while (k < NT) { acc += TAPS[k] * buf[j]; k++; j++ }
            out[outN++] = acc
            pos += D
        }
        if (pos > 0) {
            val rem = bufLen - pos
            if (rem > 0) buf.copyInto(buf, 0, pos, pos + rem)
            bufLen = if (rem > 0) rem else 0
            pos = 0
        }
        return outN
    }

    private fun grow(need: Int) {
        // Doubles the size until need fits; existing samples are kept.
        var n = buf.size; while (n < need) n *= 2
        buf = buf.copyOf(n)
    }

    companion object {
        const val NT = 201
        const val D = 10
        private const val CUTOFF_HZ = 22000.0
        private const val IN_RATE = 500000.0
        private const val BETA = 8.6

        val TAPS: FloatArray = run {
            val h = DoubleArray(NT)
            val mid = (NT - 1) / 2.0
            var sum = 0.0
            val i0b = i0(BETA)
            for (i in 0 until NT) {
                val m = (i - mid)
                // At the centre tap (m = 0), sin(x)/x is replaced by its limit, 2 * 22000 / 500000
                // = 0.088.
                val sinc = if (abs(m) < 1e-9) 2.0 * CUTOFF_HZ / IN_RATE else sin(2.0 * PI * CUTOFF_HZ / IN_RATE * m) / (PI * m)
                val r = m / mid
                val win = if (abs(r) >= 1.0) 0.0 else i0(BETA * sqrt(1.0 - r * r)) / i0b
                val v = sinc * win
                h[i] = v; sum += v
            }
            // Dividing by the sum makes the taps add to 1, so a constant input passes at unity
            // gain.
            FloatArray(NT) { (h[it] / sum).toFloat() }
        }

        // Zeroth-order modified Bessel function of the first kind (series expansion).
        private fun i0(x: Double): Double {
            var s = 1.0; var t = 1.0
            // Sums ((x/2)^k / k!)^2 and stops once a term falls below 1e-12 of the total.
            for (kk in 1..999) { t *= (x / 2.0) * (x / 2.0) / (kk.toDouble() * kk); s += t; if (t < 1e-12 * s) break }
            return s
        }
    }
}
