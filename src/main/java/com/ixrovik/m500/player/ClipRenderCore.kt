/*
 * Renders clip audio as 16-bit little-endian PCM, pushed block by block into a sink callback.
 * renderAsHeard pulls US blocks through a PlaybackPipeline and MIC spans, aligned by the sync
 * offset, through a MicPipeline. A DualStreamMixer interleaves both streams, and writeFrames packs
 * them as mono or stereo. renderRaw copies a source range, optionally band-filtered after priming
 * with earlier audio, and optionally downsampled; it discards outputs owed to the rewound audio
 * and flushes the resampler tail. Both check cancelled before each block, report progress as a
 * 0..1 fraction and return -1 on cancel.
 */
package com.ixrovik.m500.player

import java.util.Arrays
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * The PCM engine behind clip exports. Each render method streams 16-bit
 * PCM frames into a caller-supplied sink and reports progress.
 */
object ClipRenderCore {

    /**
     * Everything that shapes an as-heard clip: the selected US range, the
     * playback mode and its parameters, gain, normalize peaks, the band
     * filters of each stream and the MIC offset.
     */
    data class AsHeardSpec(
        val selUsStart: Long,
        val selUsEnd: Long,
        val mode: PlayerMode,
        val divisor: Int,
        val sel: StreamSel,
        val heterodyneHz: Float,
        val gainDb: Float,
        val normalize: Boolean,
        val usPeakAbs: Int,
        val micPeakAbs: Int,
        val bandUs: PlayerState.Band?,
        val bandMic: PlayerState.Band?,
        val micOffsetFrames: Double
    )

    /**
     * Once the US range is used up, only this many zero-filled pulls feed the pipelines; the next
     * one breaks the loop and zero padding supplies the rest.
     */
    const val MAX_ZERO_BLOCKS = 8   // guard the pull loop against a broken reader
    /**
     * Counted in source samples: with 1024-sample feeds the tail flush makes at most 64 passes.
     */
    const val MAX_FLUSH_ZEROS = 65536 // bounds the resampler tail flush

    /**
     * Render the as-heard mix of [us]+[mic] over the selected range: the
     * selected US run through the live mode chain (decimate / heterodyne,
     * gain, filter), the MIC aligned by [AsHeardSpec.micOffsetFrames]
     * through its own pipeline, mixed per [AsHeardSpec.sel] onto the
     * interleaved 48 kHz frame grid.
     *
     * Pass [mic] == null for a US-only clip: the clip is then single-stream
     * US, independent of the current view selection.
     *
     * The stream is padded to exactly the expected frame count (flushing
     * the pipeline tail with zero blocks, then zero frames). Returns the
     * frame count written, or -1 if [cancelled].
     */
    fun renderAsHeard(
        us: SampleSource,
        mic: SampleSource?,
        spec: AsHeardSpec,
        sink: (ByteArray, Int) -> Unit,
        onProgress: (Float) -> Unit,
        cancelled: () -> Boolean
    ): Long {
        val usRate = us.sampleRate
        // Heterodyne is kept only for a 500000 Hz source; any other mode or rate renders as
        // expansion.
        val mode = if (spec.mode == PlayerMode.HETERODYNE && usRate == 500000)
            PlayerMode.HETERODYNE else PlayerMode.EXPANSION
        val dual = mic != null
        // Without a MIC source the selection is forced to US, so a BOTH or MIC selection cannot
        // ask for a missing stream.
        val sel = if (dual) spec.sel else StreamSel.US

        // Divisor and gain are clamped so an out-of-range spec still yields a finite resampling
        // ratio and gain.
        val divisor = spec.divisor.coerceIn(1, 50)
        val micSamples = mic?.totalSamples ?: 0L
        val manual = Gain.manualGainFromDb(spec.gainDb.coerceIn(-12f, 24f))

        val usPipe = PlaybackPipeline().apply {
            this.mode = mode
            // delta = usRate/(divisor*48k): divisor 1 at 50 kHz gives delta
            // ≈ 1.0417.
            expansionResampler.delta = usRate / (divisor * 48_000.0)
            // The kernel is built for the delta just set, so the delta must be assigned first.
            expansionResampler.installKernel(Resampler.buildKernel(expansionResampler.delta))
            heterodyne.setFrequency(spec.heterodyneHz)
            gain.manualGain = manual
            gain.normGain = Gain.normGain(spec.normalize, spec.usPeakAbs)
            bandFilter.install(
                spec.bandUs?.let { BandFilter.design(it.loHz.toDouble(), it.hiHz.toDouble(), usRate.toDouble()) })
        }
        val micPipe = if (dual) MicPipeline().apply {
            // The MIC is decimated by the divisor alongside US; heterodyne
            // runs it 1:1.
            resampler.delta = if (mode == PlayerMode.HETERODYNE) 1.0 else 1.0 / divisor
            gain.manualGain = manual
            gain.normGain = Gain.normGain(spec.normalize, spec.micPeakAbs)
            bandFilter.install(spec.bandMic?.let { BandFilter.design(it.loHz.toDouble(), it.hiHz.toDouble(), 48000.0) })
        } else null
        val mixer = DualStreamMixer().apply { singleStream = !dual }

        var usPos = spec.selUsStart
        us.seekToSample(spec.selUsStart)
        // micPos may be negative or past the MIC end; only the seek is clamped, and reads below
        // zero-fill the out-of-file part.
        var micPos = SyncOffset.micFrameFor(spec.selUsStart, spec.micOffsetFrames)
        if (mic != null) mic.seekToSample(micPos.coerceIn(0L, micSamples))

        // The target length is fixed up front from the range, mode and divisor; the loop and the
        // padding both stop exactly at it.
        val expectedOut = ClipMath.expectedOutFrames(
            spec.selUsEnd - spec.selUsStart, mode, divisor, usRate)
        // Two output channels only for BOTH with a MIC present; otherwise mono.
        val channels = if (sel == StreamSel.BOTH && dual) 2 else 1
        // Each US pull is sized for about 1024 output frames.
        val usInFrame = ClipMath.usDelta(mode, divisor, usRate)

        val usBuf = FloatArray(16384)
        var micInBuf = FloatArray(16384)
        var micSrcBuf = FloatArray(16384)
        // Holds 5120 interleaved pairs; byteBuf is twice its length in bytes so a full stereo
        // block fits.
        val outStereo = ShortArray(5120 * 2)
        val byteBuf = ByteArray(outStereo.size * 2)
        var written = 0L
        var zeroBlocks = 0
        var flushing = false

        while (written < expectedOut) {
            if (cancelled()) return -1L
            // If usInFrame were 1.0417, round(1024 × 1.0417) = 1067 input samples per pull, kept
            // within 256..16384 so it fits usBuf.
            val blockN = Math.round(1024 * usInFrame).toInt().coerceIn(256, 16384)
            val remaining = spec.selUsEnd - usPos
            // Once flushing starts the source is never read again, even if remaining is still
            // positive.
            var got = if (!flushing && remaining > 0)
                us.readSamples(usBuf, minOf(blockN.toLong(), remaining).toInt()) else 0
            if (got == 0) {
                flushing = true
                if (++zeroBlocks > MAX_ZERO_BLOCKS) break
                Arrays.fill(usBuf, 0, blockN, 0f) // flush pull: zeros walk out the pipeline latency
                got = blockN
            } else {
                usPos += got
            }
            val usN = usPipe.process(usBuf, got)
            mixer.append(StreamSel.US, usPipe.outBuffer, usN)
            if (dual && !flushing) {
                // The MIC frame matching the new US position, minus the MIC frames already
                // consumed, is how much MIC this pull needs.
                val want = SyncOffset.micFrameFor(minOf(usPos, spec.selUsEnd), spec.micOffsetFrames) - micPos
                val srcN = want.coerceIn(0L, 16384L).toInt()
                if (micInBuf.size < srcN) micInBuf = FloatArray(srcN + 256)
                if (micSrcBuf.size < srcN) micSrcBuf = FloatArray(srcN + 256)
                Arrays.fill(micInBuf, 0, srcN, 0f)
                // Only the part of the span inside the MIC file is read;
                // the rest stays zero.
                val lo = max(0L, micPos)
                // For micPos = -300 and srcN = 1000: lo = 0, hi = 700, lead = 300, so 700 samples
                // land at offset 300 after 300 zeros.
                val hi = min(micPos + srcN, micSamples)
                if (hi > lo) {
                    val lead = (lo - micPos).toInt()
                    // The seek is repeated every pull because micPos advances by srcN even when
                    // little or nothing was read.
                    mic!!.seekToSample(lo)
                    val micGot = mic.readSamples(micSrcBuf, (hi - lo).toInt())
                    if (micGot > 0) System.arraycopy(micSrcBuf, 0, micInBuf, lead, micGot)
                }
                // Advancing by the requested span, not the read count, keeps the MIC aligned with
                // US.
                micPos += srcN
                val mn = micPipe!!.process(micInBuf, srcN)
                mixer.append(StreamSel.MIC, micPipe.outBuffer, mn)
            }
            // While flushing, MIC is no longer fed, so the mixer pads it to the US length and
            // interleaving can continue.
            if (dual && flushing) mixer.padMicToUs()
            val frames = mixer.interleave(sel, outStereo)
            // Frames past expectedOut are not written, so the output never exceeds the target.
            val emit = minOf(frames.toLong(), expectedOut - written).toInt()
            if (emit > 0) {
                writeFrames(sink, outStereo, emit, channels, byteBuf)
                written += emit
            }
            // coerceAtLeast(1) avoids dividing by zero for an empty range.
            onProgress(written.toFloat() / expectedOut.coerceAtLeast(1))
        }
        if (written < expectedOut) {
            // The stream ended early: pad with zero frames so the clip
            // still has the expected length.
            val bytesPerFrame = channels * 2
            // 20480 bytes hold 5120 zero stereo frames or 10240 mono frames per sink call.
            val zerosFrames = byteBuf.size / bytesPerFrame
            Arrays.fill(byteBuf, 0)
            var zLeft = expectedOut - written
            while (zLeft > 0) {
                val f = min(zLeft, zerosFrames.toLong()).toInt()
                sink(byteBuf, f * bytesPerFrame)
                zLeft -= f
            }
        }
        // Padding makes written equal expectedOut on every non-cancelled path.
        return expectedOut
    }

    /**
     * The raw source range [selStart, selEnd) straight from [src], band
     * filter applied. [outRate] 0 = native rate; a lower rate resamples
     * down to it. The band filter is primed with audio rewound from before
     * the range start (clamped at the file start). Returns frames written,
     * or -1 if [cancelled].
     */
    fun renderRaw(
        src: SampleSource,
        selStart: Long,
        selEnd: Long,
        band: PlayerState.Band?,
        outRate: Int = 0,
        sink: (ByteArray, Int) -> Unit,
        onProgress: (Float) -> Unit,
        cancelled: () -> Boolean
    ): Long {
        val total = src.totalSamples
        val start = selStart.coerceIn(0, total)
        // end is never below start, so span is at least zero even for a reversed range.
        val end = selEnd.coerceIn(start, total)
        val span = end - start
        // Resampling happens only for an outRate strictly between 0 and the source rate; 384000 to
        // 48000 gives delta 8.
        val resampler = if (outRate in 1 until src.sampleRate)
            Resampler(src.sampleRate.toDouble() / outRate) else null
        val delta = resampler?.delta ?: 1.0
        val filter = band?.let { BandFilter().apply {
            install(BandFilter.design(it.loHz.toDouble(), it.hiHz.toDouble(), src.sampleRate.toDouble())) } }

        val block = FloatArray(65536)
        val byteBuf = ByteArray(block.size * 2)
        val resOut = if (resampler != null) FloatArray(block.size) else block
        // Prime the filter with real pre-start audio (about four periods of
        // the band's low edge); with an integer delta the rewind is kept a
        // multiple of it.
        var copied = 0L
        var out = 0L
        if (filter != null) {
            // Four periods of the low edge, floored at 20 Hz: 384 kHz with a 20 Hz edge asks
            // 76800, clamped to 65536; a 15 kHz edge gives 102, raised to 2048; both are capped by
            // start.
            var warm = minOf(start, (src.sampleRate * 4.0 /
                max(band.loHz.toDouble(), 20.0)).toLong().coerceIn(2048L, 65536L))
            val d = delta.toLong()
            // With delta 8, a warm-up of 2050 becomes 2048, so the rewound region ends on an
            // output boundary.
            if (resampler != null && delta == d.toDouble()) warm -= warm % d
            if (warm > 0) {
                src.seekToSample(start - warm)
                var left = warm
                while (left > 0) {
                    val n = minOf(left, block.size.toLong()).toInt()
                    val got = src.readSamples(block, n)
                    if (got == 0) break
                    filter.process(block, got)
                    // Warm-up audio also runs through the resampler so its state is continuous at
                    // the range start; its outputs are only counted here.
                    if (resampler != null) out += resampler.process(block, got, resOut)
                    copied += got
                    left -= got
                }
            }
        }
        val expectedOut = if (resampler != null)
            // Copied 2048, span 1000, delta 8: ceil(3048/8) - ceil(2048/8) = 381 - 256 = 125
            // outputs.
            outputsBefore(copied + span, delta) - outputsBefore(copied, delta)
        else span
        // Outputs still owed to the rewound region are dropped.
        var discardLeft = if (resampler != null) outputsBefore(copied, delta) - out else 0L

        var emitted = 0L
        src.seekToSample(start)
        var written = 0L
        while (written < span) {
            if (cancelled()) return -1L
            val want = minOf(span - written, block.size.toLong()).toInt()
            val got = src.readSamples(block, want)
            // A short source stops the copy; the native path then returns fewer frames than span.
            if (got == 0) break
            filter?.process(block, got)
            if (resampler == null) {
                // The native path writes filtered samples one for one.
                emitted += emitFrames(sink, block, 0, got, byteBuf)
            } else {
                val n = resampler.process(block, got, resOut)
                emitted += emitResampled(sink, byteBuf, resOut, n, expectedOut, emitted, discardLeft)
                if (discardLeft > 0) discardLeft = (discardLeft - n).coerceAtLeast(0)
            }
            written += got
            onProgress(written.toFloat() / span.coerceAtLeast(1))
        }
        // The native result is the count of source samples consumed.
        if (resampler == null) return written
        // Flush the resampler tail with zero blocks until the exact
        // resampled length is reached.
        var flushed = 0
        // Zero blocks push out the resampler's buffered tail until expectedOut is reached or the
        // flush cap is hit.
        while (emitted < expectedOut && flushed < MAX_FLUSH_ZEROS) {
            if (cancelled()) return -1L
            val feed = 1024
            Arrays.fill(block, 0, feed, 0f)
            filter?.process(block, feed)
            val n = resampler.process(block, feed, resOut)
            emitted += emitResampled(sink, byteBuf, resOut, n, expectedOut, emitted, discardLeft)
            if (discardLeft > 0) discardLeft = (discardLeft - n).coerceAtLeast(0)
            flushed += feed
        }
        return emitted
    }

    // Emit buf[offset, offset+count) as 16-bit little-endian PCM.
    private fun emitFrames(
        sink: (ByteArray, Int) -> Unit,
        buf: FloatArray,
        offset: Int,
        count: Int,
        byteBuf: ByteArray
    ): Long {
        var n = count.coerceAtLeast(0)
        var off = offset
        var j = 0
        while (n-- > 0) {
            // Full scale 1.0 maps to 32768 and is clamped to 32767; values below -1.0 clamp to
            // -32768.
            val v = (buf[off++] * 32768f).toInt().coerceIn(-32768, 32767)
            // Low byte first, then high byte: little-endian.
            byteBuf[j++] = (v and 0xFF).toByte()
            byteBuf[j++] = ((v shr 8) and 0xFF).toByte()
        }
        sink(byteBuf, count * 2)
        return count.toLong()
    }

    /**
     * Outputs produced by the first sourceSamples inputs at this delta; zero or negative input
     * gives 0.
     */
    private fun outputsBefore(sourceSamples: Long, delta: Double): Long =
        if (sourceSamples > 0) ceil(sourceSamples / delta).toLong() else 0L

    // Interleaved pairs go out as stereo; mono takes the first of each pair.
    private fun writeFrames(
        sink: (ByteArray, Int) -> Unit,
        frames: ShortArray,
        emit: Int,
        channels: Int,
        byteBuf: ByteArray
    ) {
        // Stereo frames take 4 bytes, mono 2; the mono branch reads only the even indices.
        val bytes = when (channels) {
            2 -> {
                var j = 0
                var i = 0
                while (i < emit * 2) {
                    val v = frames[i++].toInt()
                    byteBuf[j++] = (v and 0xFF).toByte()
                    byteBuf[j++] = ((v shr 8) and 0xFF).toByte()
                }
                emit * 4
            }
            else -> {
                var j = 0
                var i = 0
                while (i < emit) {
                    val v = frames[i * 2].toInt()  // MONO: first of the pair
                    byteBuf[j++] = (v and 0xFF).toByte()
                    byteBuf[j++] = ((v shr 8) and 0xFF).toByte()
                    i++
                }
                emit * 2
            }
        }
        sink(byteBuf, bytes)
    }

    // Emit a contiguous slice of resampled outputs, dropping the first
    // `discardLeft` (the rewound region) and clipping to the remaining
    // expectation.
    private fun emitResampled(
        sink: (ByteArray, Int) -> Unit,
        byteBuf: ByteArray,
        resOut: FloatArray,
        n: Int,
        expectedOut: Long,
        emitted: Long,
        discardLeft: Long
    ): Long {
        // With discardLeft 5 and n 3, all three outputs are dropped and nothing is written; the
        // caller lowers discardLeft to 2.
        val d = if (discardLeft > 0) minOf(discardLeft, n.toLong()).toInt() else 0
        // Also clips so emitted never passes expectedOut.
        val kept = minOf((n - d).toLong(), expectedOut - emitted).toInt()
        return if (kept > 0) emitFrames(sink, resOut, d, kept, byteBuf) else 0L
    }

}
