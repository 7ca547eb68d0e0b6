/*
 * Queues two 16-bit streams, US and Mic, and drains them together as interleaved stereo frames.
 * append fills each stream's carry buffer, and available reports how many frames both can supply.
 * interleave copies that many frames into out and removes them from each carry. In single-stream
 * mode only US counts and is consumed.
 */
package com.ixrovik.m500.player

/**
 * Mixer that consumes the US and Mic streams by min(available).
 */
class DualStreamMixer(capacity: Int = 5120) {

    companion object {
        const val TARGET = 1024
    }

    /**
     * The first len entries of buf are pending, oldest at index 0; capacity doubles on overflow
     * and never shrinks.
     */
    private class Carry(cap: Int) {
        var buf = ShortArray(cap)
        var len = 0

        fun append(data: ShortArray, n: Int) {
            if (len + n > buf.size) {
                var s = buf.size
                while (s < len + n) s *= 2
                buf = buf.copyOf(s)
            }
            data.copyInto(buf, len, 0, n)
            len += n
        }

        fun appendZeros(n: Int) {
            if (len + n > buf.size) {
                var s = buf.size
                while (s < len + n) s *= 2
                buf = buf.copyOf(s)
            }
            buf.fill(0, len, len + n)
            len += n
        }

        /**
         * Drops the first outN samples by moving the rest to index 0; asking for more than len
         * empties it.
         */
        fun consume(outN: Int) {
            val rem = len - outN
            if (rem > 0) buf.copyInto(buf, 0, outN, outN + rem)
            len = if (rem > 0) rem else 0
        }
    }

    private val us = Carry(capacity)
    private val mic = Carry(capacity)

    /** Single-stream mode: available = us.len; interleave plays US on both sides (L=R=us) and does not consume Mic. */
    @Volatile var singleStream: Boolean = false

    fun append(chain: StreamSel, data: ShortArray, n: Int) {
        when (chain) {
            StreamSel.US -> us.append(data, n)
            StreamSel.MIC -> mic.append(data, n)
            // BOTH names no single stream, so its data is dropped.
            StreamSel.BOTH -> {}
        }
    }

    val available: Int get() = if (singleStream) us.len else minOf(us.len, mic.len)
    val usLen: Int get() = us.len
    val micLen: Int get() = mic.len

    /**
     * Consumes up to available frames into out as interleaved stereo,
     * laid out by sel.
     */
    fun interleave(sel: StreamSel, out: ShortArray): Int {
        // Each frame takes two shorts. Example: with available at 700 and out of size 1024, it
        // writes 512 frames and leaves 188 samples queued.
        val outN = minOf(available, out.size / 2)
        val s = if (singleStream) StreamSel.US else sel // single-stream forces US
        var o = 0
        for (i in 0 until outN) {
            val l: Short
            val r: Short
            when (s) {
                StreamSel.US -> { l = us.buf[i]; r = us.buf[i] }
                StreamSel.MIC -> { l = mic.buf[i]; r = mic.buf[i] }
                StreamSel.BOTH -> { l = us.buf[i]; r = mic.buf[i] }
            }
            out[o++] = l
            out[o++] = r
        }
        us.consume(outN)
        if (!singleStream) mic.consume(outN)
        return outN
    }

    /**
     * Pads Mic with silent zeros up to the US length (ignored in single-stream mode).
     */
    fun padMicToUs() {
        if (singleStream) return
        val deficit = us.len - mic.len
        // Zero-filling Mic up to the US length lets available reach us.len, so interleave can
        // drain all US data.
        if (deficit > 0) mic.appendZeros(deficit)
    }

    /**
     * Only the lengths are reset; the buffers keep their grown size.
     */
    fun clear() { us.len = 0; mic.len = 0 }
}
