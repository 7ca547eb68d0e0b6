/*
 * Plays a WAV file, optionally paired with a second "mic" WAV aligned by a frame offset, through a
 * 48 kHz stereo 16-bit streaming AudioTrack. Control calls from the UI only store volatile or
 * atomic values and unpark the feed thread. feedLoop services seeks, applies mode and divisor
 * changes once per block, reads a US block through PlaybackPipeline and the matching mic block
 * through MicPipeline, and has DualStreamMixer interleave the selected stream for a blocking
 * write. A second thread rebuilds the expansion resampler kernel once speed changes settle, and
 * PlayheadMap maps frames handed to the track back to file samples for the published position.
 */
package com.ixrovik.m500.player

import android.content.ContentResolver
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.Uri
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.util.Arrays
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.LockSupport

/**
 * Playback engine on dedicated threads.
 *
 * The "m500-playback" feed thread fills a PCM ShortArray and writes it blocking into an AudioTrack.
 * Live controls set volatile/atomic params that the feed reads once per block; resampler kernel
 * rebuilds after speed changes are debounced and done on the "m500-kernel" thread.
 */
class PlaybackEngine(
    resolver: ContentResolver,
    uri: Uri,
    micUri: Uri? = null,
    /** Mic↔US sync offset in mic frames (US+offset = mic). */
    private val micOffsetFrames: Double = 0.0,
) : PlaybackControl {

    private val reader = WavReader(resolver, uri)
    val totalSamples: Long = reader.totalSamples
    /**
     * Sample rate of the US file; it sets every US resample delta and decides whether heterodyne
     * mode is allowed.
     */
    val primaryRate: Int = reader.sampleRate

    /**
     * A mic file that fails to open is logged and dropped, so the engine runs single-stream rather
     * than failing construction.
     */
    private val micReader: WavReader? = micUri?.let {
        try {
            WavReader(resolver, it)
        } catch (t: Throwable) {
            Log.w(TAG, "mic open failed; degrading to single-stream", t)
            null
        }
    }
    private val micTotal: Long = micReader?.totalSamples ?: 0L
    /**
     * Fixed at construction; when false, setStreamSel forces US and processMic is never called.
     */
    private val dualStream: Boolean = micReader != null

    private val pipeline = PlaybackPipeline()
    private val micPipeline = MicPipeline()
    private val mixer = DualStreamMixer().also { it.singleStream = !dualStream }
    private val playhead = PlayheadMap()

    private val track: AudioTrack

    @Volatile private var run = true
    @Volatile private var wantPlaying = false

    // Atomic param inputs (instant live controls) — written by the UI, read once per feed block.
    @Volatile private var targetDivisor = 10
    @Volatile private var targetMode = PlayerMode.EXPANSION
    @Volatile private var targetSel = StreamSel.US
    /**
     * -1 means no seek pending; the feed thread consumes it with getAndSet, so of several rapid
     * seeks only the latest is serviced.
     */
    private val pendingSeek = AtomicLong(-1L)
    /**
     * Loop bounds in US samples; -1 means unset, and a loop is active only when A >= 0 and B > A.
     */
    private val loopA = AtomicLong(-1L)
    private val loopB = AtomicLong(-1L)
    // Pending kernel rebuild and the time at which it may run.
    @Volatile private var kernelPending = false
    /**
     * Each speed change pushes this deadline forward, so a burst of changes yields a single
     * rebuild KERNEL_DEBOUNCE_MS after the last one.
     */
    @Volatile private var kernelReqAtMs = 0L
    // Normalize switch and the US overview peak feeding the US normalize gain.
    @Volatile private var normalizeOn = false
    @Volatile private var peakAbs = 0
    // Mic overview peak, kept separate from peakAbs.
    @Volatile private var micPeakAbs = 0

    // Feed-thread-only state.
    private var currentDivisor = 10
    private var trackStarted = false
    private var atEof = false
    /**
     * Stereo frames written since the last flush, on the same count as the track's playback head
     * after a flush; it is the EOF drain target and the output position given to the playhead map.
     */
    private var framesSinceFlush = 0L
    private var lastPublishMs = 0L
    private var lastUnderrunLogMs = 0L

    // Logical mic read position; may lie outside the mic file.
    private var micLogical = SyncOffset.micFrameFor(0L, micOffsetFrames)

    // Pre-allocated reusable scratch (no per-iteration alloc).
    private val readBuf = FloatArray(MAX_IN_BLOCK)
    /**
     * Replaced by a larger array in processMic when a block needs more than its size.
     */
    private var micReadBuf = FloatArray(MAX_IN_BLOCK / 4) // grows if a block needs more
    private var micTmp = FloatArray(MAX_IN_BLOCK / 4)
    /**
     * Interleaved L/R shorts; a block of outN frames occupies outN * 2 entries.
     */
    private val stereoBuf = ShortArray(10240)
    private var feedThread: Thread? = null
    private var kernelThread: Thread? = null

    init {
        // The delta is set before the threads start, so the first block already resamples at the
        // default divisor.
        pipeline.expansionResampler.delta = expansionDeltaFor(currentDivisor)
        micPipeline.setDivisor(currentDivisor)
        micReader?.seekToSample(micLogical.coerceIn(0L, micTotal))
        if (primaryRate != 500_000 && targetMode == PlayerMode.HETERODYNE) targetMode = PlayerMode.EXPANSION

        val minBuf = AudioTrack.getMinBufferSize(RATE, CHANNEL, ENCODING)
        // 200 ms of output: 200 * 48 * 4 = 38,400 bytes, unless the platform minimum is larger.
        val bufBytes = maxOf(minBuf, 200 * (RATE / 1000) * BYTES_PER_FRAME)
        try {
            track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(ENCODING)
                        .setSampleRate(RATE)
                        .setChannelMask(CHANNEL)
                        .build(),
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(bufBytes)
                .build()
        } catch (e: Throwable) {
            // Construction is aborted here, so release() will never run; the readers are closed
            // before rethrowing.
            reader.close(); micReader?.close()
            throw e
        }

        PlayerState.resetTransport(totalSamples)
        // The playhead map starts at file sample 0 with the delta of the starting mode.
        playhead.reset(0L, usDelta())

        // Threads start last, after every field they read is initialized.
        feedThread = Thread(::feedLoop, "m500-playback").also { it.start() }
        kernelThread = Thread(::kernelLoop, "m500-kernel").also {
            // The kernel builder runs below normal priority so it does not compete with the
            // urgent-audio feed thread.
            it.priority = Thread.NORM_PRIORITY - 1
            it.start()
        }
    }

    /** US file overview peak — feeds the US stream's normalize gain. */
    fun setOverview(overview: Overview) { peakAbs = overview.peakAbs; recomputeNormGain() }

    /** Mic file overview peak — feeds only the mic stream's normalize gain; never touches peakAbs. */
    fun setMicOverview(overview: Overview) { micPeakAbs = overview.peakAbs; recomputeNormGain() }

    // ---- live controls: set atomics, wake the feed ----
    override fun play() { wantPlaying = true; unparkFeed() }
    override fun pause() { wantPlaying = false; unparkFeed() }
    /**
     * Out-of-range targets are clamped to [0, totalSamples] before the feed thread sees them.
     */
    override fun seekToSample(sample: Long) { pendingSeek.set(sample.coerceIn(0L, totalSamples)); unparkFeed() }

    override fun setSpeedDivisor(divisor: Int) {
        // Same 1..50 range that expansionDeltaFor and applyMicDelta enforce.
        val d = divisor.coerceIn(1, 50)
        targetDivisor = d
        // The fractional delta adapts the very next block (no worker restart)...
        pipeline.expansionResampler.delta = expansionDeltaFor(d)
        // ...the kernel rebuild is debounced; the kernel thread installs it once the request settles.
        kernelReqAtMs = SystemClock.elapsedRealtime() + KERNEL_DEBOUNCE_MS
        kernelPending = true
        micPipeline.setDivisor(d)
        unparkFeed()
    }

    override fun setGainDb(db: Float) {
        // One clamped dB value drives the manual gain of both streams.
        val g = Gain.manualGainFromDb(db.coerceIn(-12.0f, 24.0f))
        pipeline.gain.manualGain = g
        micPipeline.gain.manualGain = g
    }

    override fun setNormalize(enabled: Boolean) { normalizeOn = enabled; recomputeNormGain() }

    override fun setMode(mode: PlayerMode) {
        // Heterodyne is only honoured when the US file is at 500_000 Hz; otherwise the request
        // becomes expansion.
        targetMode = if (mode == PlayerMode.HETERODYNE && primaryRate != 500_000) PlayerMode.EXPANSION else mode
        unparkFeed()
    }

    override fun setHeterodyneHz(hz: Float) { pipeline.heterodyne.setFrequency(hz) }

    override fun setBand(source: StreamSel, loHz: Float, hiHz: Float) {
        when (source) {
            // The US filter is designed at the file's own rate and the mic filter at the 48 kHz
            // output rate; BOTH changes nothing.
            StreamSel.US -> pipeline.bandFilter.install(BandFilter.design(loHz.toDouble(), hiHz.toDouble(), primaryRate.toDouble()))
            StreamSel.MIC -> micPipeline.bandFilter.install(BandFilter.design(loHz.toDouble(), hiHz.toDouble(), RATE.toDouble()))
            StreamSel.BOTH -> Unit
        }
    }

    override fun clearBand(source: StreamSel) {
        when (source) {
            StreamSel.US -> pipeline.bandFilter.install(null)
            StreamSel.MIC -> micPipeline.bandFilter.install(null)
            StreamSel.BOTH -> Unit
        }
    }

    /**
     * A null bound is stored as -1, which disables looping in checkLoop.
     */
    override fun setLoop(aSample: Long?, bSample: Long?) { loopA.set(aSample ?: -1L); loopB.set(bSample ?: -1L) }

    /**
     * Ignored in single-stream mode, where the selection is always US.
     */
    override fun setStreamSel(sel: StreamSel) { targetSel = if (dualStream) sel else StreamSel.US }

    /**
     * Clears the run flags and wakes the feed so both loops see the exit, waits a bounded time for
     * each thread, and only then releases the track and closes the readers.
     */
    override fun release() {
        run = false
        wantPlaying = false
        unparkFeed()
        runCatching { track.pause() }
        feedThread?.join(2_000)
        kernelThread?.join(1_000)
        runCatching { track.release() }
        reader.close()
        micReader?.close()
    }

    // ---- internals ----
    private fun expansionDeltaFor(divisor: Int): Double =
        primaryRate.toDouble() / (divisor.coerceIn(1, 50) * RATE.toDouble())

    /**
     * Input frames consumed per output frame: at 500 kHz in heterodyne, 500000 / 48000 ≈ 10.42; in
     * expansion it is the resampler's current delta.
     */
    private fun usDelta(): Double =
        if (pipeline.mode == PlayerMode.HETERODYNE) primaryRate.toDouble() / RATE.toDouble()
        else pipeline.expansionResampler.delta

    /**
     * Each stream is normalized against its own overview peak, so a loud US file does not
     * attenuate the mic.
     */
    private fun recomputeNormGain() {
        pipeline.gain.normGain = Gain.normGain(normalizeOn, peakAbs)
        // The mic stream uses its own overview peak.
        micPipeline.gain.normGain = Gain.normGain(normalizeOn, micPeakAbs)
    }

    /** Wake the feed thread if it is parked. */
    private fun unparkFeed() { feedThread?.let { LockSupport.unpark(it) } }

    /**
     * Kernel builder: once the debounce has elapsed, build the new kernel here (never on the
     * real-time feed thread) and install it into the expansion resampler.
     */
    private fun kernelLoop() {
        // Polls every KERNEL_POLL_NANOS; the kernel is built from the delta current at build time,
        // so it reflects the latest speed.
        while (run) {
            if (kernelPending && SystemClock.elapsedRealtime() >= kernelReqAtMs) {
                // The flag is cleared before the build, so a request arriving during the build
                // triggers another pass.
                kernelPending = false
                val k = Resampler.buildKernel(pipeline.expansionResampler.delta)
                pipeline.expansionResampler.installKernel(k)
            }
            LockSupport.parkNanos(KERNEL_POLL_NANOS)
        }
    }

    private fun feedLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        while (run) {
            // 0) Transport seek (always serviced, even while paused).
            val seek = pendingSeek.getAndSet(-1L)
            if (seek >= 0L) doSeek(seek)

            if (!wantPlaying) {
                // Pauses the track once on entering the paused state, then parks up to PARK_NANOS
                // or until a control call unparks it.
                if (trackStarted) { runCatching { track.pause() }; trackStarted = false }
                publishHead(playing = false)
                LockSupport.parkNanos(PARK_NANOS)
                continue
            }

            applyParamChanges()
            // Checked before the end-of-file test and before reading, so a loop whose B is the
            // file's end wraps, and the block read next already starts at loop point A.
            checkLoop()

            // Either a read returned nothing or the reader reached the file's end.
            val readerDone = atEof || reader.currentSample() >= totalSamples
            if (readerDone && dualStream) {
                // Pad the mic with zeros up to the US length once the US reader is done.
                mixer.padMicToUs()
            }
            // Reaching the end of the file is not enough: playback ends only after the mixer's
            // queued frames have also been written.
            if (readerDone && mixer.available == 0) {
                doEofDrain(); continue
            }
            if (!trackStarted) {
                track.play(); trackStarted = true
            }
            if (!readerDone) {
                val inUs = chooseInBlock()
                val n = reader.readSamples(readBuf, inUs)
                // A zero-length read marks EOF; only doSeek clears atEof again.
                if (n == 0) atEof = true else {
                    val usClip = processUs(n)
                    // Mic block up to the same instant.
                    val micClip = if (dualStream) processMic(reader.currentSample()) else false
                    // Stamp the shared clip indicator.
                    if (usClip || micClip) PlayerState.lastClipAtMs.value = SystemClock.elapsedRealtime()
                }
            }
            val sel = if (dualStream) targetSel else StreamSel.US
            val outN = mixer.interleave(sel, stereoBuf)
            if (outN > 0) {
                // Blocking write; count the frames handed to the track.
                track.write(stereoBuf, 0, outN * 2, AudioTrack.WRITE_BLOCKING)
                framesSinceFlush += outN
            }

            val now = SystemClock.elapsedRealtime()
            // Position is published at most about every 33 ms.
            if (now - lastPublishMs >= POSITION_INTERVAL_MS) { lastPublishMs = now; publishHead(playing = true) }
            if (now - lastUnderrunLogMs >= UNDERRUN_LOG_MS) {
                lastUnderrunLogMs = now
                // Guarded so that reading the count can never end the feed loop.
                runCatching { Log.d(TAG, "underruns=${track.underrunCount}") }
            }
        }
        if (trackStarted) runCatching { track.pause() }
        publishHead(playing = false)
    }

    /** Run the US pipeline for one block and append to the mixer's US ring. @return clip flag */
    private fun processUs(n: Int): Boolean {
        val outN = pipeline.process(readBuf, n)
        mixer.append(StreamSel.US, pipeline.outBuffer, outN)
        return pipeline.clipped
    }

    /** Advance the mic stream to the frame partnering [usAfter]; ranges outside the mic file read
     *  as silence. @return clip flag */
    private fun processMic(usAfter: Long): Boolean {
        val mr = micReader ?: return false
        val target = SyncOffset.micFrameFor(usAfter, micOffsetFrames)
        // Mic frames needed to reach the target: with micLogical = -100 and a target of 400, inMic
        // = 500, capped at MAX_IN_BLOCK.
        val inMic = (target - micLogical).coerceIn(0L, MAX_IN_BLOCK.toLong()).toInt()
        // 256 frames of slack avoid reallocating on every slightly larger block.
        if (micReadBuf.size < inMic) micReadBuf = FloatArray(inMic + 256)
        if (micTmp.size < inMic) micTmp = FloatArray(inMic + 256)
        // Zeroed first, so any part of the range outside the file stays silent.
        Arrays.fill(micReadBuf, 0, inMic, 0.0f)
        val start = micLogical
        val end = start + inMic
        // Clamp the logical range to the part that exists in the file.
        val loStart = if (start > 0L) start else 0L
        val hiEnd = if (end < micTotal) end else micTotal
        if (hiEnd > loStart) {
            // Continuing the example with micTotal >= 400: loStart = 0, leadZeros = 100, realCount
            // = 400, so the file data lands after 100 silent frames.
            val leadZeros = (loStart - start).toInt()
            val realCount = (hiEnd - loStart).toInt()
            // The read position is set from loStart each block, so the read always starts exactly
            // where the clamped range begins.
            mr.seekToSample(loStart)
            val got = mr.readSamples(micTmp, realCount)
            if (got > 0) System.arraycopy(micTmp, 0, micReadBuf, leadZeros, got)
        }
        // Advances by the full logical span even when part of it was silence or the read came up
        // short.
        micLogical = start + inMic
        val mn = micPipeline.process(micReadBuf, inMic)
        mixer.append(StreamSel.MIC, micPipeline.outBuffer, mn)
        return micPipeline.clipped
    }

    private fun doSeek(seek: Long) {
        if (trackStarted) { runCatching { track.pause() }; trackStarted = false }
        // Queued audio from before the seek is discarded, which is why framesSinceFlush restarts
        // at 0 to match the track's head.
        runCatching { track.flush() } // AudioTrack.flush() works for MODE_STREAM after pause()
        framesSinceFlush = 0L
        reader.seekToSample(seek)
        // Resolve the mic partner of the seek target from the offset; the mic reader seeks here.
        micLogical = SyncOffset.micFrameFor(seek, micOffsetFrames)
        micReader?.seekToSample(micLogical.coerceIn(0L, micTotal))
        mixer.clear()
        pipeline.resetStreams()
        micPipeline.reset()
        atEof = false
        playhead.reset(seek, usDelta())
        // Published immediately, so the new position shows even while paused.
        PlayerState.position.value = PlayerState.Position(seek, totalSamples, playing = wantPlaying)
    }

    private fun applyParamChanges() {
        var tm = targetMode
        if (tm == PlayerMode.HETERODYNE && primaryRate != 500_000) tm = PlayerMode.EXPANSION
        if (tm != pipeline.mode) {
            pipeline.mode = tm
            // Stream state is reset on a mode change because the previous mode's data does not
            // carry over.
            pipeline.resetStreams()
            // A mode switch also changes the mic resample delta.
            applyMicDelta(tm, currentDivisor)
            // Marks where the new delta takes effect: frames already written plus the US frames
            // still queued in the mixer, paired with the reader's file position.
            playhead.push(framesSinceFlush + mixer.usLen, reader.currentSample(), usDelta())
        }
        val td = targetDivisor
        if (td != currentDivisor) {
            currentDivisor = td
            applyMicDelta(pipeline.mode, td)
            playhead.push(framesSinceFlush + mixer.usLen, reader.currentSample(), usDelta())
        }
    }

    /**
     * Set the mic stage's resample delta for [divisor]: 1:1 in heterodyne, 1/divisor in expansion.
     */
    private fun applyMicDelta(mode: PlayerMode, divisor: Int) {
        // Example: divisor 10 in expansion gives 0.1; heterodyne keeps the mic at 1.0.
        micPipeline.resampler.delta =
            if (mode == PlayerMode.HETERODYNE) 1.0 else 1.0 / divisor.coerceIn(1, 50)
    }

    private fun checkLoop() {
        val a = loopA.get(); val b = loopB.get()
        // Wraps once the reader has reached B, seeking both streams back to A and their offset
        // partner.
        if (a >= 0L && b > a && reader.currentSample() >= b) {
            reader.seekToSample(a)
            micLogical = SyncOffset.micFrameFor(a, micOffsetFrames)
            micReader?.seekToSample(micLogical.coerceIn(0L, micTotal))
            // Output after the frames already queued now maps to file sample A.
            playhead.push(framesSinceFlush + mixer.usLen, a, usDelta())
        }
    }

    private fun doEofDrain() {
        val target = framesSinceFlush
        while (run && wantPlaying && pendingSeek.get() < 0L) {
            // The head is read as an unsigned 32-bit count so it stays non-negative after
            // exceeding Int.MAX_VALUE.
            val head = track.playbackHeadPosition.toLong() and 0xffffffffL
            val now = SystemClock.elapsedRealtime()
            if (now - lastPublishMs >= POSITION_INTERVAL_MS) { lastPublishMs = now; publishHead(playing = true) }
            // Leaves once the track has played every frame written since the flush; a pause, seek
            // or release also ends the wait early through the loop condition.
            if (head >= target || !trackStarted) break
            LockSupport.parkNanos(PARK_NANOS)
        }
        if (trackStarted) { runCatching { track.pause() }; trackStarted = false }
        // When a seek interrupted the drain, wantPlaying is left unchanged so playback continues
        // from the new position.
        if (pendingSeek.get() < 0L) {
            wantPlaying = false
            PlayerState.position.value = PlayerState.Position(totalSamples, totalSamples, false)
        }
    }

    /** US input block sized so the US output per block is ~constant regardless of divisor. */
    private fun chooseInBlock(): Int {
        val d = usDelta()
        // Keeps output near 1024 frames per block: at 500 kHz with divisor 10, delta ≈ 1.042 gives
        // 1067 input frames; in heterodyne, ≈ 10.42 gives 10667.
        val outReq = Math.round(TARGET_OUT_FRAMES * d).toInt()
        return outReq.coerceIn(256, MAX_IN_BLOCK)
    }

    private fun publishHead(playing: Boolean) {
        val head = track.playbackHeadPosition.toLong() and 0xffffffffL
        // Clamped because the map can extrapolate past either end of the file.
        val fs = playhead.fileSampleAt(head).coerceIn(0L, totalSamples)
        PlayerState.position.value = PlayerState.Position(fs, totalSamples, playing)
    }

    companion object {
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val CHANNEL = AudioFormat.CHANNEL_OUT_STEREO
        private const val RATE = 48_000
        private const val BYTES_PER_FRAME = 4
        /**
         * Upper bound for a US input block and for a mic block in processMic.
         */
        private const val MAX_IN_BLOCK = 16_384
        private const val TARGET_OUT_FRAMES = 1024.0
        private const val PARK_NANOS = 10_000_000L
        private const val KERNEL_POLL_NANOS = 30_000_000L
        private const val POSITION_INTERVAL_MS = 33L
        private const val UNDERRUN_LOG_MS = 10_000L
        private const val KERNEL_DEBOUNCE_MS = 100L // kernel-rebuild debounce
        private const val TAG = "M500Playback"
    }
}
