/*
 * Multiplies samples by a cosine at a chosen frequency and keeps the phase between calls, so the
 * wave stays continuous across block boundaries.
 */
package com.ixrovik.m500.player

import kotlin.math.cos

class Heterodyne {

    private var phase = 0.0
    @Volatile private var increment = incrementFor(45_000f)

    fun setFrequency(hz: Float) {
        increment = incrementFor(hz)
    }

    fun reset() {
        phase = 0.0
    }

    fun process(buf: FloatArray, n: Int) {
        var ph = phase
        // The increment is read once per block, so a change from setFrequency applies from the
        // next call.
        val inc = increment
        for (i in 0 until n) {
            buf[i] = (buf[i] * cos(ph)).toFloat()
            ph += inc
            if (ph >= TWO_PI) ph -= TWO_PI else if (ph < 0.0) ph += TWO_PI
        }
        phase = ph
    }

    companion object {
        private const val RATE = 500_000.0
        private const val TWO_PI = 2.0 * Math.PI

        const val MIN_HZ = 1_000f
        const val MAX_HZ = 225_000f

        fun clampHz(hz: Float): Float = hz.coerceIn(MIN_HZ, MAX_HZ)

        /**
         * Gives radians per sample at a fixed 500 kHz rate; 45 kHz gives about 0.565.
         */
        private fun incrementFor(hz: Float): Double = TWO_PI * clampHz(hz) / RATE
    }
}
