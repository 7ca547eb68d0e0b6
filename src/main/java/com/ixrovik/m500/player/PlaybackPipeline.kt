/*
 * Turns chunks of float file samples into 16-bit PCM, choosing a stage chain from the volatile
 * mode once per chunk. Every chunk passes the band filter first; HETERODYNE then runs the
 * heterodyne stage before decimating and resampling the smaller result. The result of gain.process
 * lands in clipped, and the caller reads outBuffer only up to the returned frame count.
 */
package com.ixrovik.m500.player

import kotlin.math.ceil

/**
 * Mode chain: BandFilter → (resample | heterodyne → decimate → resample) → Gain → 16-bit PCM.
 * Work buffers grow only when a chunk does not fit.
 */
class PlaybackPipeline {
    val expansionResampler = Resampler(1.0416666666666667)
    val heteroResampler = Resampler(1.0416666666666667)
    val heterodyne = Heterodyne()
    val decimator = DecimatingFir()
    val gain = Gain()
    val bandFilter = BandFilter()

    @Volatile var mode: PlayerMode = PlayerMode.EXPANSION
    var clipped = false
        private set

    var outBuffer = ShortArray(8192)
        private set

    private var floatA = FloatArray(8192)
    private var floatB = FloatArray(8192)

    /**
     * Stages carry state between chunks, and the resamplers here drop their input history and
     * fractional position, so the next chunk starts with no carried input.
     */
    fun resetStreams() {
        expansionResampler.reset()
        heteroResampler.reset()
        decimator.reset()
        heterodyne.reset()
        bandFilter.reset()
    }

    /** Fractional file samples consumed per OUTPUT frame in the current mode. */
    fun fileSamplesPerOutputFrame(): Double =
        when (mode) {
            PlayerMode.EXPANSION -> expansionResampler.delta
            // A fixed value, equal to ten times the starting delta of heteroResampler.
            PlayerMode.HETERODYNE -> 10.416666666666666
        }

    /** Process [inLen] file samples → PCM in [outBuffer]; returns frame count. */
    fun process(input: FloatArray, inLen: Int): Int {
        bandFilter.process(input, inLen)
        val n: Int
        when (mode) {
            PlayerMode.EXPANSION -> {
                // The resampler writes until out is full, so this size caps the frames produced;
                // e.g. inLen 4096 gives ceil(3932.16) + 64 = 3997, which the starting 8192 already
                // covers.
                val cap = ceil(inLen / expansionResampler.delta).toInt() + 64
                if (floatA.size < cap) floatA = FloatArray(cap)
                n = expansionResampler.process(input, inLen, floatA)
                clipped = gain.process(floatA, n)
                toI16(floatA, n)
            }
            PlayerMode.HETERODYNE -> {
                heterodyne.process(input, inLen)
                val decimCap = inLen / DecimatingFir.D + 4
                if (floatB.size < decimCap) floatB = FloatArray(decimCap)
                val nd = decimator.process(input, inLen, floatB) // decimate ÷10
                val resCap = ceil(nd / heteroResampler.delta).toInt() + 64
                if (floatA.size < resCap) floatA = FloatArray(resCap)
                n = heteroResampler.process(floatB, nd, floatA)
                // clipped reflects only the most recent chunk.
                clipped = gain.process(floatA, n)
                toI16(floatA, n)
            }
        }
        return n
    }

    /** Scale to 16-bit and clamp to the short range. */
    private fun toI16(src: FloatArray, n: Int) {
        // The buffer only grows, so after a smaller chunk it still holds older frames past n, and
        // readers must stop at the returned count.
        if (outBuffer.size < n) outBuffer = ShortArray(n)
        val out = outBuffer
        for (i in 0 until n) {
            // 0.5f becomes 16384, 1.0f scales to 32768 and clamps to 32767, and -1.0f maps exactly
            // to -32768.
            out[i] = (src[i] * 32768f).toInt().coerceIn(-32768, 32767).toShort()
        }
    }
}
