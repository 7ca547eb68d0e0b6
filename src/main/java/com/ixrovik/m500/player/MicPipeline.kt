/*
 * Runs input through the band filter, the resampler and the gain stage, then converts the result
 * to 16-bit samples in outBuffer; clipped reflects the last block.
 */
package com.ixrovik.m500.player

import kotlin.math.ceil

class MicPipeline {

    val resampler = Resampler(1.0)
    val gain = Gain()
    val bandFilter = BandFilter()

    var outBuffer: ShortArray = ShortArray(4096)
        private set

    var clipped: Boolean = false
        private set

    private var floatA = FloatArray(4096)

    fun reset() {
        resampler.reset()
        bandFilter.reset()
    }

    fun setDivisor(divisor: Int) {
        // A divisor of 10 gives a delta of 0.1; values outside 1 to 50 are clamped first.
        resampler.delta = 1.0 / divisor.coerceIn(1, 50)
    }

    fun process(input: FloatArray, inLen: Int): Int {
        bandFilter.process(input, inLen)

        val delta = resampler.delta
        // The buffer is sized from inLen / delta plus slack, so 4096 inputs at delta 1.0 need 4160
        // slots.
        val cap = ceil(inLen / delta).toInt() + 64
        if (floatA.size < cap) floatA = FloatArray(cap)

        val n = resampler.process(input, inLen, floatA)
        clipped = gain.process(floatA, n)
        toI16(floatA, n)
        return n
    }

    private fun toI16(src: FloatArray, n: Int) {
        if (outBuffer.size < n) outBuffer = ShortArray(n)
        for (i in 0 until n) {
            val v = (src[i] * 32768f).toInt()
            outBuffer[i] = when {
                // A sample of exactly 1.0 scales to 32768 and is held at 32767.
                v > 32767 -> 32767
                v < -32768 -> -32768
                else -> v
            }.toShort()
        }
    }
}
