/*
 * Renders spectrogram tiles on one background thread and hands each finished bitmap to a callback
 * on the main looper. `request` drops the newest TileRequest into a single-slot mailbox and wakes
 * the thread; `loop` takes it and calls `render`. `render` works column by column:
 * `accumulateColumn` max-pools windowed FFT powers (reading through `readWindow`), `reduceColumn`
 * maps bins onto pixel rows, and `colorizeColumn` turns powers into colors. The scratch arrays,
 * caches and bitmaps are touched only by the render thread. `close` must be the last call, because
 * it stops the thread and closes the reader.
 */
package com.ixrovik.m500.viz

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.ixrovik.m500.player.WavReader
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.LockSupport
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max

/**
 * Renders spectrogram tiles from a WAV off the main thread. A latest-wins
 * mailbox (the AtomicReference swap) means rapid pans never let tiles pile
 * up: each render pass bails at the next column boundary once a newer
 * request lands, and only the final image is posted to the UI handler.
 *
 * Double-buffered front/back bitmaps instead of allocating a fresh bitmap
 * per tile; the FFT scratch buffers below are reused and only grown when a
 * larger size is needed.
 *
 * With autoContrast, one contrast range is derived over every pixel power of
 * the tile before any of its columns are colorized, and `dbMin`/`dbMax` are
 * carried on [TileResult].
 */
class SpectroTiler(
    resolver: ContentResolver,
    uri: Uri,
    sampleRateHint: Int = 0,
    private val onTile: (TileResult) -> Unit,
) {
    /**
     * `t0` and `t1` are sample indices into the WAV, because `accumulateColumn` compares the
     * column bounds derived from them against `totalSamples`. Output sizes below 1 are raised to 1
     * in `render`.
     */
    data class TileRequest(
        val t0: Long, val t1: Long,
        val f0Hz: Double, val f1Hz: Double,
        val outW: Int, val outH: Int,
        /** Echoed back on the result. */
        val seq: Long,
        /** true -> contrast range derived from the whole tile via ContrastMath.
         *  false -> fixed -100..-30 dB window. */
        val autoContrast: Boolean = false,
    )

    data class TileResult(
        val bitmap: Bitmap,
        val t0: Long, val t1: Long,
        val f0Hz: Double, val f1Hz: Double,
        val seq: Long,
        /** This tile's colorization range in dB (see [SpectroEngine.powerToColor]). */
        val dbMin: Float,
        val dbMax: Float,
    )

    private val reader = WavReader(resolver, uri)
    val sampleRate: Int = reader.sampleRate
    private val totalSamples: Long = reader.totalSamples

    /**
     * Holds at most one pending request, so a newer `request` overwrites an older one. Only `loop`
     * clears it, and only after the same request has rendered fully.
     */
    private val mailbox = AtomicReference<TileRequest?>()
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var running = true

    // render-thread-only caches and scratch
    private val ffts = HashMap<Int, RealFft>()
    private val hanns = HashMap<Int, FloatArray>()
    private val bmps = arrayOfNulls<Bitmap>(2)
    private var frontIdx = 0
    private var readBuf = FloatArray(16384)
    private var fftIn = FloatArray(16384)
    private var colPower = FloatArray(8193)
    private var colPixels = IntArray(1024)
    // Per-column powers for the fixed-range path (autoContrast=false), which
    // reduces, colorizes and writes one column at a time. Autoscale
    // (autoContrast=true) collects the whole tile's powers in pixPowers first,
    // because the range is derived once over the complete tile. Fixed mode
    // never touches pixPowers (stays 0-length).
    private var colPixPowers = FloatArray(1024)
    // tile-wide mapped powers for autoscale (size = w*h of current render).
    private var pixPowers = FloatArray(0)

    /**
     * The thread starts as soon as the constructor runs, so `reader`, `mailbox` and all the
     * scratch fields are declared above this line and are initialised before `loop` reads them.
     */
    private val thread = Thread({ loop() }, "m500-tiler")
        .apply { priority = Thread.NORM_PRIORITY - 1; start() }

    fun request(req: TileRequest) {
        mailbox.set(req)
        LockSupport.unpark(thread)
    }

    /**
     * Clearing `running` stops both the loop and any further posts to `onTile`. The join waits at
     * most 1.5 s before the reader is closed.
     */
    fun close() {
        running = false
        LockSupport.unpark(thread)
        thread.join(1500)
        reader.close()
    }

    private fun loop() {
        while (running) {
            val req = mailbox.get()
            // `park` can return spuriously, and `continue` simply checks the mailbox again.
            if (req == null) { LockSupport.park(); continue }
            // A request that fails to render is dropped, unless a newer one has replaced it.
            val result = try { render(req) } catch (t: Throwable) { mailbox.compareAndSet(req, null); null }
            if (result != null) {
                // The bitmap just filled becomes the front buffer, so the next `backBitmap` call
                // writes into the other one while the UI still shows this result.
                frontIdx = frontIdx xor 1
                // If a newer request arrived during the render, the compare fails and leaves it in
                // the mailbox for the next pass.
                mailbox.compareAndSet(req, null)  // only clear if still ours
                if (running) handler.post { onTile(result) }
            }
            // else: superseded mid-render or failed; loop picks up any new request.
        }
    }

    /**
     * Returns null as soon as the mailbox holds a different request. The check runs at each
     * column, so an abandoned pass costs at most one more column.
     */
    private fun render(req: TileRequest): TileResult? {
        val W = req.outW.coerceAtLeast(1)
        val H = req.outH.coerceAtLeast(1)
        val plan = TilePolicy.plan(sampleRate, req.t0, req.t1, req.f0Hz, req.f1Hz, W, H)
        val fftSize = plan.fft
        val wpc = plan.wpc
        val binHz = sampleRate.toDouble() / fftSize
        val refPower = SpectroEngine.refPowerFor(fftSize)

        val hann = hanns.getOrPut(fftSize) {
            FloatArray(fftSize) {
                ((1.0 - cos(it * 2.0 * Math.PI / fftSize)) * 16383.5).toFloat()
            }
        }
        val fft = ffts.getOrPut(fftSize) { RealFft(fftSize) }
        // The scratch buffers only ever grow. Every loop bounds itself by `fftSize`, `bins` or
        // `H`, never by the array length.
        if (readBuf.size < fftSize) readBuf = FloatArray(fftSize)
        if (fftIn.size < fftSize) fftIn = FloatArray(fftSize)
        val bins = fftSize / 2
        if (colPower.size < bins + 1) colPower = FloatArray(bins + 1)
        if (colPixels.size < H) colPixels = IntArray(H)
        val bmp = backBitmap(W, H)

        val span = (req.t1 - req.t0).coerceAtLeast(1L)

        if (!req.autoContrast) {
            // Fixed absolute dB window: per-column reduce+colorize + setPixels,
            // no tile-wide buffer.
            if (colPixPowers.size < H) colPixPowers = FloatArray(H)
            for (x in 0 until W) {
                if (mailbox.get() !== req) return null
                // Integer division splits the span evenly. For example, t0=0, span=1000 and W=3
                // give column bounds 0, 333, 666 and 1000, so adjacent columns share an edge and
                // leave no gap.
                val cs0 = req.t0 + x * span / W
                val cs1 = req.t0 + (x + 1) * span / W
                colPower.fill(0f, 0, bins + 1)
                accumulateColumn(cs0, cs1, fftSize, wpc, hann, fft, colPower)
                reduceColumn(colPower, bins, binHz, req.f0Hz, req.f1Hz, H, colPixPowers, 0)
                colorizeColumn(colPixPowers, 0, H, refPower,
                    SpectroEngine.DB_MIN, SpectroEngine.DB_MAX, colPixels)
                bmp.setPixels(colPixels, 0, 1, x, 0, 1, H)
            }
            return TileResult(bmp, req.t0, req.t1, req.f0Hz, req.f1Hz, req.seq,
                SpectroEngine.DB_MIN, SpectroEngine.DB_MAX)
        }

        // Autoscale: accumulate the whole tile's mapped powers, derive one range,
        // then colorize with it.
        if (pixPowers.size < W * H) pixPowers = FloatArray(W * H)
        // `pixPowers` is column-major: column x owns entries `x*H` to `x*H+H-1`.
        for (x in 0 until W) {
            if (mailbox.get() !== req) return null
            val cs0 = req.t0 + x * span / W
            val cs1 = req.t0 + (x + 1) * span / W
            colPower.fill(0f, 0, bins + 1)
            accumulateColumn(cs0, cs1, fftSize, wpc, hann, fft, colPower)
            reduceColumn(colPower, bins, binHz, req.f0Hz, req.f1Hz, H, pixPowers, x * H)
        }
        // Only the first W*H entries are passed, because `pixPowers` can be longer after an
        // earlier, larger tile.
        val range = ContrastMath.deriveRange(pixPowers, W * H, refPower)
        for (x in 0 until W) {
            if (mailbox.get() !== req) return null
            colorizeColumn(pixPowers, x * H, H, refPower, range.dbMin, range.dbMax, colPixels)
            bmp.setPixels(colPixels, 0, 1, x, 0, 1, H)
        }
        return TileResult(bmp, req.t0, req.t1, req.f0Hz, req.f1Hz, req.seq, range.dbMin, range.dbMax)
    }

    /** Max-accumulate |FFT|^2 over wpc windows spanning [cs0, cs1) into
     *  colPower[1..bins] (DC bin 0 is left at 0f). */
    private fun accumulateColumn(
        cs0: Long, cs1: Long, fftSize: Int, wpc: Int,
        hann: FloatArray, fft: RealFft, colPower: FloatArray,
    ) {
        val bins = fftSize / 2
        // The `wpc` window starts are spread evenly from `cs0` to `cs1-fftSize`. For example,
        // cs0=0, cs1=4096, fftSize=1024 and wpc=4 give starts 0, 1024, 2048 and 3072. When a
        // column is narrower than one window, `step` is 0, every start equals `cs0`, and the
        // `prev` check lets only one FFT run.
        val lastPos = max(cs0, cs1 - fftSize)
        val step = lastPos - cs0
        var prev = Long.MIN_VALUE
        repeat(wpc) { j ->
            val start = if (wpc > 1) cs0 + j * step / (wpc - 1) else cs0
            if (start != prev) {
                prev = start
                // Windows that lie wholly outside the file contribute nothing. Windows that
                // overlap an edge are zero-padded by `readWindow`.
                if (start + fftSize <= 0 || start >= totalSamples) return@repeat
                readWindow(start, fftSize)
                for (i in 0 until fftSize) fftIn[i] = readBuf[i] * hann[i]
                fft.transform(fftIn)
                // The loop starts at 1, which leaves the DC bin at the 0f set by the caller's
                // `fill`.
                for (k in 1..bins) {
                    val p = fft.re[k] * fft.re[k] + fft.im[k] * fft.im[k]
                    if (p > colPower[k]) colPower[k] = p
                }
            }
        }
    }

    /** Read fftSize samples starting at `start` into readBuf (zero-filled at the
     *  file edges so a partial window still transforms rather than being skipped). */
    private fun readWindow(start: Long, fftSize: Int) {
        if (winTmp.size < fftSize) winTmp = FloatArray(fftSize)
        readBuf.fill(0f, 0, fftSize)
        var destOff = 0
        var pos = start
        // A negative start shifts the data right inside the window. For example, start=-100 with
        // fftSize=1024 gives destOff=100 and reads 924 samples from position 0.
        if (pos < 0) { destOff = (-pos).coerceAtMost(fftSize.toLong()).toInt(); pos = 0 }
        val want = fftSize - destOff
        if (want > 0 && pos < totalSamples) {
            reader.seekToSample(pos)
            // A short read near the end of the file leaves the tail of `readBuf` at zero from the
            // fill above.
            val read = reader.readSamples(winTmp, want)
            if (read > 0) winTmp.copyInto(readBuf, destOff, 0, read)
        }
    }

    private var winTmp = FloatArray(16384)

    /** Fold colPower[1..bins] into H row pixels (display y=0 = top = f1) using the
     *  max over covered bins, or the nearest bin when a row covers none; powers
     *  land in out[outOff..+H). */
    private fun reduceColumn(
        colPower: FloatArray, bins: Int, binHz: Double,
        f0: Double, f1: Double, H: Int, out: FloatArray, outOff: Int,
    ) {
        val fRange = f1 - f0
        for (y in 0 until H) {
            // Row y covers the frequency band [rLo, rHi], counted down from `f1`. For example,
            // f0=0, f1=8000, H=4 and binHz=10 give row 0 the band 6000 to 8000 Hz, which is bins
            // 600 to 800.
            val rHi = f1 - (y.toDouble() / H) * fRange
            val rLo = f1 - ((y + 1).toDouble() / H) * fRange
            var kLo = ceil(rLo / binHz).toInt().coerceAtLeast(1)
            var kHi = floor(rHi / binHz).toInt().coerceAtMost(bins)
            out[outOff + y] = if (kHi >= kLo) {
                var p = 0f
                for (k in kLo..kHi) if (colPower[k] > p) p = colPower[k]
                p
            } else {
                // This branch runs when a row is narrower than one bin, as in a deep frequency
                // zoom. The row takes the bin nearest its centre, clamped to 1..bins.
                colPower[Math.round((rLo + rHi) * 0.5 / binHz).toInt().coerceIn(1, bins)]
            }
        }
    }

    /** Colorize `h` mapped powers from `powers[off..]` into `out[0..h)` under one range. */
    private fun colorizeColumn(
        powers: FloatArray, off: Int, h: Int, refPower: Double,
        dbMin: Float, dbMax: Float, out: IntArray,
    ) {
        for (y in 0 until h) out[y] = SpectroEngine.powerToColor(powers[off + y], refPower, dbMin, dbMax)
    }

    /**
     * The back buffer is reused while W and H match. Any size change allocates a new ARGB_8888
     * bitmap into that slot.
     */
    private fun backBitmap(W: Int, H: Int): Bitmap {
        val idx = frontIdx xor 1
        var b = bmps[idx]
        if (b == null || b.width != W || b.height != H) {
            b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
            bmps[idx] = b
        }
        return b
    }
}
