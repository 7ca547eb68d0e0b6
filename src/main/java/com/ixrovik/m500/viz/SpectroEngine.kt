/*
 * Turns a live 16-bit PCM stream into a scrolling spectrogram bitmap across two threads. The audio
 * callback only copies chunks into a bounded queue. The DSP thread decodes each chunk, updates
 * level and clip readings, and slides samples through an overlapping window. For every full window
 * it runs a Hann-windowed RealFft and keeps the per-bin maximum power over several frames. Each
 * pooled column is coloured through the magma table and handed over in recycled pixel arrays
 * through a mailbox, which drainColumns writes into the bitmap ring. onChunk does nothing until
 * start.
 */
package com.ixrovik.m500.viz

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.View
import com.ixrovik.m500.RecorderState
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

/**
 * Streaming spectrogram of a 16-bit little-endian PCM stream.
 *
 * Chunks arriving through [onChunk] are queued to the `m500-dsp` thread. That thread tracks
 * the peak/rms level of each chunk, runs a Hann-windowed FFT of [fftSize] samples every [hop]
 * samples, max-pools [pool] frames into one column of magma pixels (bins 1..bins, highest bin
 * at the top) and posts the column to a mailbox. [drainColumns] copies pending columns into
 * [bitmap], which is used as a ring of [cols] columns starting at [head].
 */
class SpectroEngine(
    val fftSize: Int = FFT_SIZE,
    val hop: Int = HOP,
    val pool: Int = POOL_FFTS,           // FFT frames max-pooled into one streamed column
    val cols: Int = COLS,
    val sampleRate: Int = 500_000,
) : RecorderState.AudioTap {
    companion object {
        const val FFT_SIZE = 2048        // → 1024 AC bins, df = Nyq/1024 ≈ 244 Hz/row
        const val HOP = 1024
        const val COLS = 1024            // bitmap length ≈ 25 s at default pooling (ring capacity)
        const val POOL_FFTS = 12         // 12×HOP/rate ≈ 24.6 ms per column at 500 kHz
        const val BINS = FFT_SIZE / 2
        const val DB_MIN = -100f
        const val DB_MAX = -30f
        const val CLIP_HOLD_MS = 1500L

        /**
         * Reference power for the dB scale: (32767 · fftSize / 4)², the squared peak-bin
         * magnitude of a full-scale (±32767) sine through the Hann window.
         */
        fun refPowerFor(fftSize: Int): Double {
            // A Hann window's mean gain is 1/2, and a real sine puts half its amplitude in each of
            // ±f, so the peak bin is A·N/4; for N = 2048 that is about 1.68e7 before squaring.
            val a = 32767.0 * fftSize.toDouble() / 4.0
            return a * a
        }

        // Magma colormap, interpolated from anchor colours to 256 entries.

        private val MAGMA_ANCHORS = intArrayOf(
            0x000004, 0x140E36, 0x51127C, 0x832681, 0xB73779,
            0xE75263, 0xFC8961, 0xFEC287, 0xFCFDBF,
        )

        /**
         * Each entry blends two neighbouring anchors linearly. i = 128 gives t ≈ 4.02, segment 4,
         * f ≈ 0.02. i = 255 gives t = 8, which is clamped to segment 7 with f = 1, so it lands
         * exactly on the last anchor.
         */
        val MAGMA = IntArray(256).also { out ->
            fun c(c: Int, ch: Int) = (c shr ch) and 0xFF
            for (i in 0 until 256) {
                val t = i / 255f * (MAGMA_ANCHORS.size - 1)
                val seg = t.toInt().coerceAtMost(MAGMA_ANCHORS.size - 2)
                val f = t - seg
                val a = MAGMA_ANCHORS[seg]; val b = MAGMA_ANCHORS[seg + 1]
                val r = (c(a, 16) + (c(b, 16) - c(a, 16)) * f).toInt()
                val g = (c(a, 8) + (c(b, 8) - c(a, 8)) * f).toInt()
                val bl = (c(a, 0) + (c(b, 0) - c(a, 0)) * f).toInt()
                out[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or bl
            }
        }

        /** Power → dB relative to refPower → magma pixel, clamped to [dbMin, dbMax]. */
        fun powerToColor(
            power: Float, refPower: Double,
            dbMin: Float, dbMax: Float,
        ): Int {
            // The 1e-12 offset keeps the logarithm finite at zero power. With the defaults, the 70
            // dB span maps to about 3.64 steps per dB, so −65 dB gives index 127. Anything below
            // dbMin goes negative and clamps to 0, and anything above dbMax clamps to 255.
            val db = (10.0 * log10((power + 1e-12) / refPower)).toFloat()
            val fpos = (db - dbMin) * (255f / (dbMax - dbMin))
            val idx = fpos.toInt().coerceIn(0, 255)
            return MAGMA[idx]
        }

        fun powerToColor(power: Float, refPower: Double): Int =
            powerToColor(power, refPower, DB_MIN, DB_MAX)
    }

    val bins = fftSize / 2

    /** Highest plotted frequency. */
    val nyquistHz: Float = sampleRate / 2f

    /** Hertz per row along the y-axis. */
    val binHz: Float = sampleRate.toFloat() / fftSize

    /** Spectrogram image: width = cols, height = bins; each x a streamed column. */
    val bitmap = Bitmap.createBitmap(cols, bins, Bitmap.Config.ARGB_8888).apply {
        // Index 0 is the colour for dbMin and below, so an empty bitmap looks like a silent
        // signal.
        eraseColor(MAGMA[0])
    }

    /** Write cursor: the next bitmap column to be filled, wrapping at [cols]. */
    var head = 0
        private set

    /** Peak and RMS level (dBFS) of the latest chunk. */
    @Volatile var peakDb = -120f
        private set
    @Volatile var rmsDb = -120f
        private set

    /** Elapsed-realtime ms of the most recent clip (sample at full scale), or 0 if none yet. */
    @Volatile var lastClipAtMs: Long = 0L
        private set

    /** View invalidated when a new column is ready. */
    @Volatile var view: View? = null

    // ── DSP input and column hand-off ──────────────────────────────────────────
    private val inQueue = ArrayBlockingQueue<ByteArray>(16)

    /**
     * Completed columns (IntArray of `bins` magma pixels, y index 0 = top row = highest AC bin)
     * waiting for [drainColumns]. The pixel arrays are recycled through [columnPool].
     */
    private val mailbox = ConcurrentLinkedQueue<IntArray>()
    /**
     * Kept alongside the mailbox because ConcurrentLinkedQueue.size walks the whole queue.
     */
    private val mailboxSize = AtomicInteger()
    private val columnPool = ConcurrentLinkedQueue<IntArray>()

    // ── DSP scratch ────────────────────────────────────────────────────────────
    private val fft = RealFft(fftSize)
    /**
     * Periodic Hann, divided by fftSize rather than fftSize - 1: hann[0] is 0 and the peak of 1
     * sits at fftSize/2.
     */
    private val hann = FloatArray(fftSize) { i ->
        (0.5 * (1 - cos(2.0 * PI * i / fftSize))).toFloat()
    }
    /**
     * slideFill counts the valid leading samples of slide. After each FFT the newest fftSize - hop
     * samples stay, so with the defaults consecutive frames overlap by half.
     */
    private val slide = ShortArray(fftSize)   // persistent overlapping window
    private var slideFill = 0
    private val fftIn = FloatArray(fftSize)
    /**
     * Index 0 is unused so that bin k lives at pooled[k].
     */
    private val pooled = FloatArray(bins + 1) // max |X[k]|² over the current pool, from bin 1
    private var pooledCount = 0
    private val refPower = refPowerFor(fftSize)

    private var thread: Thread? = null
    @Volatile private var running = false

    /** Audio tap: copies the chunk into the DSP queue while running. */
    override fun onChunk(data: ByteArray, length: Int) {
        if (!running) return
        // offer never blocks, so a full queue costs the chunk rather than stalling the caller. The
        // copy trims to length and keeps later writes to the caller's buffer out of the queue.
        inQueue.offer(Arrays.copyOf(data, length))   // dropped if the queue is full
    }

    /** Starts the DSP thread on a cleared bitmap. */
    fun start() {
        if (running) return
        running = true
        resetDsp()
        bitmap.eraseColor(MAGMA[0])
        head = 0
        thread = Thread(::loop, "m500-dsp").apply {
            priority = Thread.NORM_PRIORITY - 1
            start()
        }
        view?.postInvalidateOnAnimation()
    }

    fun stop() {
        if (!running) return
        // The loop exits at its next check of running, and stop waits for that, so a following
        // start never shares the DSP state with the old thread; chunks still queued stay there
        // until the next start's reset clears them.
        running = false
        thread?.apply { interrupt(); join() }   // interrupt unblocks the take() in loop
        thread = null         // onChunk drops chunks until the next start()
    }

    /** Clears all DSP carry-over so a fresh take doesn't inherit the previous one's window,
     *  column tail or stats. */
    private fun resetDsp() {
        slideFill = 0
        pooledCount = 0
        pooled.fill(0f)
        inQueue.clear()
        while (true) {
            val c = mailbox.poll() ?: break
            columnPool.offer(c)
        }
        mailboxSize.set(0)
        peakDb = -120f
        rmsDb = -120f
    }

    private fun loop() {
        while (running) {
            val chunk = try {
                inQueue.take()
            } catch (_: InterruptedException) {
                continue          // stop() interrupted the wait; re-check `running`
            }
            // runCatching keeps the DSP thread alive when one chunk throws.
            runCatching { processChunk(chunk) }   // a failing chunk is dropped
        }
    }

    /** Level stats + window copy; every full window triggers FFT + pooling. */
    private fun processChunk(bytes: ByteArray) {
        val n = bytes.size / 2
        if (n == 0) return
        val shorts = ShortArray(n)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)

        // One pass: time-domain peak/rms + clip count (cheap).
        var peak = 0
        var sumSq = 0.0
        var clips = 0
        for (s in shorts) {
            // abs(-32768) is 32768, so both rails count as clips.
            val a = abs(s.toInt()); if (a > peak) peak = a
            if (a >= 32767) clips++
            sumSq += s.toDouble() * s
        }
        // max(peak, 1) keeps the log finite: silence reads about −90.3 dBFS and a peak of 32768
        // reads 0.
        peakDb = (20.0 * log10(max(peak, 1) / 32768.0)).toFloat()
        // Mean square over full scale squared; a full-scale sine gives about −3 dBFS.
        rmsDb = if (sumSq > 0) (10.0 * log10(sumSq / n / (32768.0 * 32768.0))).toFloat() else -120f
        if (clips > 0) lastClipAtMs = SystemClock.elapsedRealtime()

        // Block-copy into the persistent window; leftover samples carry over to the next chunk.
        var idx = 0
        // From an empty window with the defaults, a 3000-sample chunk fills 2048, runs one FFT and
        // keeps 1024. It then adds 952 more and leaves slideFill at 1976 for the next chunk.
        while (idx < n) {
            val take = min(fftSize - slideFill, n - idx)
            System.arraycopy(shorts, idx, slide, slideFill, take)
            slideFill += take
            idx += take
            if (slideFill == fftSize) {
                fftAndPool()
                // Discard the oldest `hop` samples; retain the newer window overlap.
                System.arraycopy(slide, hop, slide, 0, fftSize - hop)
                slideFill = fftSize - hop
            }
        }
    }

    /** One Hann-windowed FFT → max-pool |X|² into the running column buffer. */
    private fun fftAndPool() {
        for (i in 0 until fftSize) fftIn[i] = slide[i] * hann[i]
        fft.transform(fftIn)
        for (k in 1..bins) {                  // k = 0 is DC, not drawn
            // Power is unscaled, like refPower, which assumes the same unscaled transform.
            val p = fft.re[k] * fft.re[k] + fft.im[k] * fft.im[k]
            if (p > pooled[k]) pooled[k] = p
        }
        pooledCount++
        if (pooledCount >= pool) emitColumn()
    }

    /** Colour the pooled column and post it to the mailbox, then reset the accumulator. */
    private fun emitColumn() {
        // Arrays come back from drainColumns, resetDsp or the overflow drop; a new one is
        // allocated only when none is free.
        val out = columnPool.poll() ?: IntArray(bins)
        for (y in 0 until bins) {
            // Row y = highest at top, down to df at the bottom; DC excluded from the AC band.
            out[y] = powerToColor(pooled[bins - y], refPower)
        }
        pooled.fill(0f)
        pooledCount = 0
        // Bound the backlog: with more than 64 columns waiting, drop the oldest one.
        if (mailboxSize.get() > 64) {
            mailbox.poll()?.let { columnPool.offer(it); mailboxSize.decrementAndGet() }
        }
        mailbox.add(out)
        mailboxSize.incrementAndGet()
        view?.postInvalidateOnAnimation()
    }

    /**
     * Copies every pending column into [bitmap] at [head], advancing and wrapping the cursor,
     * and returns the column arrays to [columnPool].
     */
    fun drainColumns() {
        while (true) {
            val col = mailbox.poll() ?: break
            mailboxSize.decrementAndGet()
            // Writes a one-pixel-wide, bins-tall column at x = head. setPixels copies the data, so
            // the array can go back to the pool right after.
            bitmap.setPixels(col, 0, 1, head, 0, 1, bins)
            // With cols = 1024, head goes from 1023 back to 0 and the oldest column is
            // overwritten.
            head = (head + 1) % cols
            columnPool.offer(col)
        }
    }
}
