/*
 * Opens the track's descriptor, lets Riff parse the header, then runs a producer–consumer
 * pipeline: a reader thread takes empty buffers from the free queue, fills them and hands them
 * over the filled queue. Meanwhile scan folds each chunk into per-column min/max and FFT power,
 * then returns the buffer for reuse. buildWindows first computes the sample count at which each
 * FFT window completes, so the loop fires transforms by equality against a running counter.
 * finalizeFftCol paints a spectrogram column when the next column's first window arrives, and once
 * more after the stream ends.
 */
package com.ixrovik.m500.player

import android.graphics.Bitmap
import android.content.ContentResolver
import android.net.Uri
import com.ixrovik.m500.riff.Riff
import com.ixrovik.m500.viz.RealFft
import com.ixrovik.m500.viz.SpectroEngine
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import kotlin.math.PI
import kotlin.math.cos
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Builds the per-track [Overview] by reading the WAV's PCM in one pass — the full file is never
 * resident in memory. A reader thread streams 2 MB chunks into direct buffers, which the scan
 * loop bulk-converts to int16 samples:
 *
 *  - **min/max** per column, one branch per sample, no FFT.
 *  - **spectrogram**: fixed 2048-point FFT windows spread evenly through each column's sample
 *    span (12 per column), max-held per bin; power is kept squared (no sqrt).
 *
 * Uses the same colormap and reference power as [SpectroEngine].
 */
object OverviewScanner {

  /**
   * Must stay a power of two, because the ring buffer is indexed with `and (FFT - 1)`.
   */
  private const val FFT = 2048
  /**
   * Bin 0 (DC) is never stored or drawn; rows cover bins 1..BINS.
   */
  private const val BINS = FFT / 2             // 1024 rows = Nyquist
  /**
   * Starts are spaced by span / 11, so the first window begins at the column start and the twelfth
   * at the last start that still fits.
   */
  private const val WINDOWS_PER_COLUMN = 12
  /**
   * 2,097,152 bytes, which is 1,048,576 int16 samples per chunk.
   */
  private const val CHUNK = 1 shl 21           // bytes per reader-thread chunk

  // Reference power for the 2048-point FFT, as computed by SpectroEngine.
  private val REF_POWER = SpectroEngine.refPowerFor(FFT)

  /**
   * Compared by identity (===), never by content; it is never put on the free queue.
   */
  private val POISON: ByteBuffer = ByteBuffer.allocate(0)

  /** @return the built [Overview] (also cached via [PlayerState.putOverview]). */
  fun scan(
    resolver: ContentResolver,
    uri: Uri,
    columns: Int,
    progress: MutableStateFlow<Float> = PlayerState.scanProgress,
  ): Overview {
    // Out-of-range requests are clamped, e.g. 100 becomes 512 and 10000 becomes 8192.
    val cols = columns.coerceIn(512, 8192)
    progress.value = 0f

    val pfd = resolver.openFileDescriptor(uri, "r")
      ?: throw IOException("openFileDescriptor returned null for $uri")
    try {
      val channel = FileInputStream(pfd.fileDescriptor).channel
      // A positional read can return fewer bytes than requested, so this loops; at end of file it
      // stops and leaves the buffer partly filled.
      fun readFully(buf: ByteBuffer, pos: Long) {
        var p = pos
        while (buf.hasRemaining()) {
          val r = channel.read(buf, p)
          if (r < 0) break
          p += r
        }
      }

      // Parse the header through positional reads, then stream the PCM from the raw fd below.
      val layout = Riff.parse(channel.size()) { pos, len ->
        ByteBuffer.allocate(len).also { readFully(it, pos) }
      }
      // A failed require throws, and the outer finally still closes the descriptor.
      require(layout.channels == 1) { "expected mono, got ${layout.channels} channels" }
      require(layout.bitsPerSample == 16) { "expected 16-bit samples, got ${layout.bitsPerSample}-bit" }

      val dataOffset = layout.dataOffset
      val dataBytes = layout.dataSizeBytes
      val total = layout.totalSamples
      // Columns that no window reaches, such as every column of a track shorter than FFT samples,
      // keep this base colour.
      val bitmap = Bitmap.createBitmap(cols, BINS, Bitmap.Config.ARGB_8888).apply {
        eraseColor(SpectroEngine.MAGMA[0])
      }
      val (winEnd, winCol) = buildWindows(total, cols)

      // 2048-point Hann and real FFT.
      val hann = FloatArray(FFT) { (0.5 * (1.0 - cos(2.0 * PI * it / FFT))).toFloat() }
      // ring holds the most recent FFT samples at slot globalIdx mod FFT.
      val fft = RealFft(FFT); val fmBuf = FloatArray(FFT); val ring = FloatArray(FFT)
      // Sized BINS + 1 so that index BINS (Nyquist) is valid; index 0 stays unused.
      val colPower = FloatArray(BINS + 1)   // per-column max power, per bin
      val colPixels = IntArray(BINS)

      // Waveform bins + peak, accumulated alongside.
      val colMin = IntArray(cols) { Int.MAX_VALUE }
      val colMax = IntArray(cols) { Int.MIN_VALUE }
      var peakAbs = 0

      var globalIdx = 0L
      var curMmCol = 0
      // Example: 1,000,000 samples over 1000 columns gives a first boundary of 1000.
      var nextColBoundary = if (cols > 0) total / cols else total  // global start of col 1
      var wi = 0
      var curFftCol = -1

      // Double-buffered reader thread; the shared empty POISON buffer marks the end of data.
      val free = ArrayBlockingQueue<ByteBuffer>(2)
      // Little-endian so that asShortBuffer decodes the WAV's int16 samples correctly.
      fun allocBytes() = ByteBuffer.allocateDirect(CHUNK).order(ByteOrder.LITTLE_ENDIAN)
      // Only these two buffers circulate, so the reader can never get more than two chunks ahead
      // of the scan loop.
      free.add(allocBytes()); free.add(allocBytes())
      val filled = ArrayBlockingQueue<ByteBuffer>(2)
      // Written on the reader thread and read only after join, which makes the write visible.
      var readerErr: Throwable? = null
      val reader = Thread({
        try {
          var pos = dataOffset; var remaining = dataBytes
          while (remaining > 0) {
            val buf = free.take(); buf.clear()
            // Example: 5,000,000 data bytes are read as 2,097,152 + 2,097,152 + 805,696.
            val want = minOf(CHUNK.toLong(), remaining).toInt()
            buf.limit(want)
            readFully(buf, pos)
            buf.flip()
            pos += want; remaining -= want
            filled.put(buf)
          }
        } catch (t: Throwable) {
          readerErr = t
        } finally {
          // Sent even after a failure, so the scan loop's take() always wakes up.
          filled.put(POISON)
        }
      }, "m500-scan-reader")
      reader.start()

      val samples = ShortArray(CHUNK / 2)
      var bytesDone = 0L
      while (true) {
        val buf = filled.take()
        if (buf === POISON) break
        val nBytes = buf.remaining()
        // An odd trailing byte is dropped.
        val nSamp = nBytes / 2
        // Bulk-convert the chunk to a ShortArray.
        buf.asShortBuffer().get(samples, 0, nSamp)

        // Fused waveform + FFT pass over the chunk — one array walk, one progress notify.
        for (s in 0 until nSamp) {
          val v = samples[s].toInt()
          ring[(globalIdx and (FFT - 1).toLong()).toInt()] = v.toFloat()
          // -32768 gives 32768, which still fits in an Int.
          val a = if (v < 0) -v else v
          if (a > peakAbs) peakAbs = a
          // A loop, because with more columns than samples one sample can cross several
          // boundaries; the last column absorbs the remainder.
          while (globalIdx >= nextColBoundary && curMmCol < cols - 1) {
            curMmCol++
            nextColBoundary = ((curMmCol + 1L) * total) / cols
          }
          if (v < colMin[curMmCol]) colMin[curMmCol] = v
          if (v > colMax[curMmCol]) colMax[curMmCol] = v

          // Incremented before the window check because each winEnd value is an exclusive end.
          globalIdx++
          while (wi < winEnd.size && winEnd[wi] == globalIdx) {
            val c = winCol[wi]
            if (c != curFftCol) {
              if (curFftCol >= 0) finalizeFftCol(colPixels, colPower, bitmap, curFftCol)
              curFftCol = c; colPower.fill(0f)
            }
            // Window ends at globalIdx (exclusive); copy it out of the ring, oldest sample first.
            var ri = (globalIdx and (FFT - 1).toLong()).toInt()
            for (i in 0 until FFT) {
              fmBuf[i] = ring[ri] * hann[i]
              if (++ri == FFT) ri = 0
            }
            fft.transform(fmBuf)
            for (k in 1..BINS) {
              val p = fft.re[k] * fft.re[k] + fft.im[k] * fft.im[k]
              if (p > colPower[k]) colPower[k] = p
            }
            wi++
          }
        }
        bytesDone += nBytes
        progress.value = (bytesDone.toDouble() / dataBytes).toFloat().coerceIn(0f, 1f)
        // Hands the buffer back so the blocked reader can refill it.
        free.put(buf)
      }
      reader.join()
      // Rethrown only after join, so the reader has finished before the error propagates.
      readerErr?.let { throw it }
      if (curFftCol >= 0) finalizeFftCol(colPixels, colPower, bitmap, curFftCol)

      // Waveform interleaved min,max; columns that contain nothing → flat zero.
      val minMax = ShortArray(cols * 2)
      for (c in 0 until cols) {
        // Columns that received no sample are mapped to a flat zero.
        val mn = if (colMin[c] == Int.MAX_VALUE) 0 else colMin[c]
        val mx = if (colMax[c] == Int.MIN_VALUE) 0 else colMax[c]
        minMax[c * 2] = mn.toShort(); minMax[c * 2 + 1] = mx.toShort()
      }

      // Left at 0 when the query fails or returns no row.
      val dateModified = queryDateModified(resolver, uri)
      val overview = Overview(bitmap, minMax, cols, peakAbs, total, layout.sampleRate)
      PlayerState.putOverview(uri, dateModified, overview)
      progress.value = 1f
      return overview
    } finally {
      runCatching { pfd.close() }
    }
  }

  // Paints one bitmap column from the max-held powers, highest bin at the top.
  private fun finalizeFftCol(colPixels: IntArray, colPower: FloatArray, bitmap: Bitmap, c: Int) {
    // Row 0 takes bin BINS (Nyquist) and the bottom row takes bin 1.
    for (y in 0 until BINS) colPixels[y] = SpectroEngine.powerToColor(colPower[BINS - y], REF_POWER)
    // Stride 1 and width 1 write exactly one column, x = c.
    bitmap.setPixels(colPixels, 0, 1, c, 0, 1, BINS)
  }

  // WINDOWS_PER_COLUMN windows spread evenly over each column's span; repeated starts are
  // skipped. Returns the window end indices and the column each belongs to.
  private fun buildWindows(total: Long, cols: Int): Pair<LongArray, IntArray> {
    val ends = ArrayList<Long>()
    val startCol = ArrayList<Int>()
    // A track shorter than FFT gets no windows at all.
    if (total >= FFT) {
      for (c in 0 until cols) {
        val s0 = total * c / cols
        val s1 = total * (c + 1) / cols
        // The last start that keeps the window inside both the column and the track, but never
        // before s0; a column narrower than FFT gets span 0 and a single window.
        val maxStart = minOf(s1 - FFT, total - FFT).coerceAtLeast(s0)
        val span = maxStart - s0
        var prevStart = -1L
        for (j in 0 until WINDOWS_PER_COLUMN) {
          // Example: 10,000,000 samples over 1000 columns gives column 0 the span 0..10000,
          // maxStart 7952 and starts 0, 722, …, 7952.
          val st = (s0 + span * j / (WINDOWS_PER_COLUMN - 1)).coerceIn(0L, total - FFT)
          if (st != prevStart) {
            ends.add(st + FFT); startCol.add(c); prevStart = st
          }
        }
      }
    }
    return ends.toLongArray() to startCol.toIntArray()
  }

  private fun queryDateModified(resolver: ContentResolver, uri: Uri): Long {
    var dateModified = 0L
    runCatching {
      resolver.query(uri, arrayOf("date_modified"), null, null, null)
        ?.use { if (it.moveToFirst()) dateModified = it.getLong(0) }
    }
    return dateModified
  }
}
