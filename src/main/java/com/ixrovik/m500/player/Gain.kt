/*
 * Applies the combined normalization and manual gain to float samples, then soft-clips them, and
 * reports whether any sample passed full scale before shaping.
 */
package com.ixrovik.m500.player

import kotlin.math.abs
import kotlin.math.pow

class Gain {

    @Volatile var normGain: Float = 1f
    @Volatile var manualGain: Float = 1f

    fun process(buf: FloatArray, n: Int): Boolean {
        val g = normGain * manualGain
        var clipped = false
        for (i in 0 until n) {
            val x = buf[i] * g
            if (x > 1f || x < -1f) clipped = true
            buf[i] = softClip(x)
        }
        return clipped
    }

    companion object {
        const val KNEE = 0.7f

        // Passes samples below the knee unchanged and bends the rest smoothly towards a fixed ceiling.
        fun softClip(x: Float): Float {
            val a = abs(x)
            if (a <= KNEE) return x
            val over = a - KNEE
            val room = 1f - KNEE
            val u = over / room
            // The curve is quadratic up to u=1 and flat after it, so the ceiling is 0.7 + 0.3*2/3
            // = 0.9; x=0.85 gives u=0.5 and an output of 0.825.
            val shaped = if (u < 1f) u - u * u / 3f else 2f / 3f
            val y = room * shaped + KNEE
            return if (x >= 0f) y else -y
        }

        fun manualGainFromDb(db: Float): Float = 10.0.pow(db / 20.0).toFloat()

        fun normGain(normalize: Boolean, peakAbs: Int): Float {
            if (!normalize || peakAbs <= 0) return 1f
            val target = 10.0.pow(-0.05) // −1 dBFS
            // Scales the peak to about 0.891 of full scale; a peak of 16384 gives a gain of about
            // 1.78.
            return (target / (peakAbs / 32768.0)).toFloat()
        }
    }
}
