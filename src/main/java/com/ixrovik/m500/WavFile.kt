/*
 * Streams a PCM capture into a hidden MediaStore audio entry and turns it into a valid WAV. The
 * constructor inserts a pending row, opens a read-write descriptor and writes a header with zero
 * sizes. write() appends PCM through a buffered stream and hashes it. Exactly one of finish() or
 * abandon() then ends the file, and the finished flag guards that choice. finish() reads the true
 * length from the file channel, may append a provenance trailer, patches the RIFF and data sizes
 * with positional channel writes, and clears IS_PENDING. The shared activeRecordings counter keeps
 * recoverOrphans() away from live files, and recovery reuses patchSizes and a trailer scan to
 * repair rows a killed process left behind.
 */
package com.ixrovik.m500

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import com.ixrovik.m500.prov.PcmDigest
import com.ixrovik.m500.prov.SegmentContext
import com.ixrovik.m500.riff.Riff
import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * One recorded capture in progress: WAV bytes are written straight into
 * Music/M500 through a MediaStore pending entry (IS_PENDING=1).
 *
 * The header is stubbed with zero sizes when the file is opened; finish()
 * patches the sizes and publishes the entry. Files left pending by a killed
 * process are patched to their true length and published by
 * recoverOrphans().
 */
class WavFile(
    private val resolver: ContentResolver,
    val displayName: String,
    private val segment: SegmentContext? = null, // non-null ⇒ provenance segment
    private val sampleRate: Int = WavHeader.SAMPLE_RATE,
    private val channels: Int = WavHeader.CHANNELS
) {
    /**
     * Row of the pending entry; finish() publishes it and abandon() deletes it.
     */
    val uri: Uri
    /**
     * All three streams share this one descriptor: out buffers sequential PCM writes, and
     * fileStream's channel does the positional writes for the size patches and the trailer.
     */
    private val pfd: ParcelFileDescriptor
    private val fileStream: FileOutputStream
    private val out: BufferedOutputStream
    /**
     * Counts only what was passed to write(); finish() trusts the channel size instead and falls
     * back to this only when that size can't be read.
     */
    var dataBytes = 0L
        private set
    /**
     * Makes finish() and abandon() idempotent and mutually exclusive, so activeRecordings is
     * decremented exactly once per file.
     */
    private var finished = false
    /**
     * Accumulates a hash and byteCount over every write() call; finish() compares that count with
     * the on-disk length.
     */
    private val digest = PcmDigest()

    /** Set by finish(): the PCM on disk differs in length from what write() digested. */
    var wasTruncated = false
        private set

    /**
     * The order matters: the row must exist before a descriptor can be opened, and the counter is
     * raised last, so a throw from any earlier step leaves it untouched.
     */
    init {
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav")
            put(MediaStore.Audio.Media.RELATIVE_PATH, RELATIVE_PATH)
            put(MediaStore.Audio.Media.IS_PENDING, 1)   // hidden until finish()
        }
        // If the descriptor can't be opened, the pending row is deleted again.
        uri = resolver.insert(COLLECTION, values)
            ?: throw IOException("MediaStore insert failed for $displayName")
        // On failure the row is deleted again, so no empty pending entry is left for
        // recoverOrphans() to find later.
        pfd = try {
            resolver.openFileDescriptor(uri, "rw")
                ?: throw IOException("openFileDescriptor returned null for $displayName")
        } catch (e: Exception) {
            runCatching { resolver.delete(uri, null, null) }
            throw if (e is IOException) e else IOException("openFileDescriptor failed", e)
        }
        fileStream = FileOutputStream(pfd.fileDescriptor)
        out = BufferedOutputStream(fileStream, 256 * 1024)
        // A size of 0 gives a RIFF size of 36 and a data size of 0; the 44 header bytes mean PCM
        // always starts at offset 44.
        out.write(WavHeader.build(0, sampleRate, channels))
        activeRecordings.incrementAndGet()
    }

    /** Append s16le PCM and feed it into the digest. */
    fun write(buffer: ByteArray, length: Int) {
        // Disk write comes first; if it throws, neither the digest nor dataBytes advances.
        // `length` must not exceed buffer.size.
        out.write(buffer, 0, length)
        digest.update(buffer, length)
        dataBytes += length
    }

    /** Normal end: append the trailer if any, patch sizes, publish
     *  (clears IS_PENDING so the file shows up in other apps). */
    fun finish() {
        if (finished) return
        finished = true
        activeRecordings.decrementAndGet()
        // Flushing pushes buffered PCM into the descriptor, so the channel size read next includes
        // it.
        runCatching { out.flush() }
        // Take the on-disk length; fall back to dataBytes only if the
        // channel size can't be read.
        val onDisk = runCatching { fileStream.channel.size() }
            .getOrNull() ?: (HEADER_BYTES + dataBytes)
        // For example, 1044 bytes on disk give pcmLen 1000; a file shorter than the header gives
        // 0.
        val pcmLen = (onDisk - HEADER_BYTES).coerceAtLeast(0L) // EOF-aligned
        // Truncated when the PCM on disk differs from what the digest saw.
        wasTruncated = pcmLen != digest.byteCount
        // Stays 0 when there is no segment or when building or writing the trailer fails, so
        // patchSizes then writes a plain PCM-only RIFF size.
        var trailerLen = 0L
        segment?.let { seg ->
            runCatching {
                val trailer = seg.buildTrailer(
                    pcmLen,
                    digest.hexDigest(),
                    wasTruncated,
                    System.currentTimeMillis(),
                    SystemClock.elapsedRealtimeNanos(),
                    displayName
                )
                // The trailer is written exactly at the end of the PCM, so it begins at an even
                // offset from the data start that findTrailerStart can locate during recovery.
                appendTrailer(fileStream, HEADER_BYTES + pcmLen, trailer)
                trailerLen = trailer.size.toLong()
            }.onFailure { e ->
                // A trailer failure must never lose the capture: keep a PCM-only WAV.
                Log.w(TAG, "Provenance trailer failed for $displayName; " +
                    "saving PCM-only WAV: ${e.message}")
            }
        }
        // Runs even after a trailer failure; for example, 1000 PCM bytes with no trailer become
        // data size 1000 and RIFF size 1036.
        runCatching { patchSizes(fileStream, pcmLen, trailerLen) }
        // patchSizes' FileChannel write bypasses `out`; force the patched
        // sizes to disk before the entry is published.
        runCatching { fileStream.channel.force(true) }
        // out was already flushed, so closing it adds no bytes after the patched header and
        // trailer.
        runCatching { out.close() }
        runCatching { pfd.close() }
        // Publishing comes last, so other apps only see the file after its sizes are on disk; the
        // duration counts the PCM only, not the trailer.
        runCatching {
            resolver.update(uri, ContentValues().apply {
                put(MediaStore.Audio.Media.IS_PENDING, 0)
                put(MediaStore.Audio.Media.DURATION, durationMs(pcmLen, sampleRate, channels))
            }, null, null)
        }
    }

    /** Error end: no useful audio — drop the pending entry entirely. */
    fun abandon() {
        // Counterpart of finish() for failed captures; the finished flag keeps a later finish()
        // from publishing a deleted row.
        if (finished) return
        finished = true
        activeRecordings.decrementAndGet()
        runCatching { out.close() }
        runCatching { pfd.close() }
        runCatching { resolver.delete(uri, null, null) }
    }

    companion object {
        private const val TAG = "M500WavFile"
        const val RELATIVE_PATH = "Music/M500/"
        /**
         * Resolved on first use; it points at the primary external volume's audio table, where
         * both inserts and recovery queries go.
         */
        private val COLLECTION: Uri by lazy { MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) }
        private const val HEADER_BYTES = WavHeader.SIZE.toLong()

        /** Capture size in bytes at which a recording is split into parts. */
        const val SPLIT_AT_BYTES = 2_000_000_000L

        /** One timestamp per capture so split parts share a stem. */
        fun stampNow(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

        /** File name of a single capture; mic captures get a `_mic` suffix. */
        fun nameFor(stamp: String, mic: Boolean) = "m500_$stamp${if (mic) "_mic" else ""}.wav"

        /**
         * Part files share the stamp from stampNow(), so parts of one capture sort together.
         */
        fun nameForPart(stamp: String, part: Int) = "m500_${stamp}_p$part.wav"

        fun timestampedName(): String = nameFor(stampNow(), mic = false)

        /**
         * Assumes 2 bytes per sample, and integer division truncates: 1,000,000 bytes at 500000 Hz
         * mono give 1,000,000 × 1000 / 1,000,000 = 1000 ms.
         */
        @JvmOverloads
        fun durationMs(pcmBytes: Long, sampleRate: Int, channels: Int = 1): Long =
            pcmBytes * 1000L / (sampleRate.toLong() * 2 * channels)

        /** Patch RIFF + data sizes in place. `pcmLen` excludes the trailer;
         *  `trailerLen` (0 = no trailer) extends the RIFF span over the
         *  trailer. Shared by the write path and crash recovery. */
        private fun patchSizes(stream: FileOutputStream, pcmLen: Long, trailerLen: Long) {
            // Both header fields are 32-bit; the clamp keeps toInt() from wrapping into a negative
            // value.
            val data = pcmLen.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            val riff = if (trailerLen > 0) Riff.riffSizeWithTrailer(pcmLen, trailerLen)
                .coerceAtMost(Int.MAX_VALUE.toLong()).toInt() else WavHeader.riffSize(data)
            val ch = stream.channel
            // Offset 4 is the RIFF chunk size and offset 40 is the data chunk size in the 44-byte
            // header WavHeader builds.
            putIntAt(ch, 4, riff)
            putIntAt(ch, 40, data)
        }

        /**
         * A positional write does not move the channel's own position, so it does not disturb the
         * sequential stream.
         */
        private fun putIntAt(ch: FileChannel, pos: Long, value: Int) {
            val b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            b.putInt(value); b.flip(); ch.write(b, pos)
        }

        // Record IDs that may appear in a provenance trailer.
        private val TRAILER_IDS = setOf("PROV", "PSIG", "PCRT", "PLOC",
            "PGNS", "PNOT", "PNSG", "PCLP", "PCSG",
            "PTAG", "PTSG")

        /** Start offset of a trailer at the end of the file, or null.
         *  Scans at most the last 32 MiB after the header for a `PROV` ID
         *  and accepts the first candidate whose record chain walks to
         *  exactly EOF. */
        private fun findTrailerStart(ch: FileChannel, fileSize: Long): Long? {
            // Only the tail after the header is scanned, capped at 32 MiB; fewer than 12 bytes
            // can't hold a record header, so the scan gives up.
            val window = minOf(fileSize - HEADER_BYTES, 32L * 1024 * 1024).toInt()
            if (window < 12) return null
            // base is the absolute file offset of window index 0, and the window always ends
            // exactly at EOF.
            val base = fileSize - window
            val buf = ByteBuffer.allocate(window)
            // Positional reads repeat until the window is full; hitting EOF first means the size
            // changed, so no trailer is reported.
            while (buf.hasRemaining()) {
                val n = ch.read(buf, buf.position() + base)
                if (n < 0) return null
            }
            val b = buf.array()
            // A trailer start sits at an even distance from the data start;
            // stepping by 2 and requiring that parity skips odd-offset matches.
            for (i in 0..window - 12 step 2) {
                if ((base + i - HEADER_BYTES) % 2L != 0L) continue
                if (b[i] != 'P'.code.toByte() || b[i + 1] != 'R'.code.toByte() ||
                    b[i + 2] != 'O'.code.toByte() || b[i + 3] != 'V'.code.toByte()) continue
                // Candidates are tried from the front, so the earliest offset whose chain reaches
                // EOF wins, even if PCM happens to contain the bytes PROV.
                if (trailerWalksToEnd(b, i, window)) return base + i
            }
            return null
        }

        /** True iff bytes from `from` (relative to the scan window) walk as a
         *  chain of known records (padded to even length) landing exactly at
         *  `end` (the window end = EOF). Any unknown id, negative length, or
         *  header running past the end rejects the chain. */
        private fun trailerWalksToEnd(b: ByteArray, from: Int, end: Int): Boolean {
            // p is relative to the window and advances one record at a time until it reaches or
            // passes end.
            var p = from
            while (p < end) {
                if (p + 8 > end) return false                       // no room for id+len
                val id = String(b, p, 4, Charsets.US_ASCII)
                if (id !in TRAILER_IDS) return false
                // Little-endian 32-bit length; a negative value is rejected next.
                val len = (b[p + 4].toInt() and 0xFF) or
                    ((b[p + 5].toInt() and 0xFF) shl 8) or
                    ((b[p + 6].toInt() and 0xFF) shl 16) or
                    ((b[p + 7].toInt() and 0xFF) shl 24)
                if (len < 0) return false
                // Skips the 8-byte id and length plus the payload, padded to even length: len 5
                // advances p by 5 + 8 + 1 = 14.
                p += len + 8 + (len and 1)
            }
            // Overshooting end means the lengths don't fit the file, so the candidate is rejected.
            return p == end
        }

        /** byte_rate (offset 28) of the `fmt ` header as an unsigned value,
         *  so orphan recovery can compute the duration for any format. */
        private fun readByteRate(ch: FileChannel): Long {
            // If EOF arrives before 4 bytes are read, getInt throws, and the caller's runCatching
            // turns that into 0.
            val b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            var pos = 28L
            while (b.hasRemaining()) { val n = ch.read(b, pos); if (n < 0) break; pos += n }
            b.flip()
            return b.getInt().toLong() and 0xFFFFFFFFL
        }

        /** Write `trailer` at byte `atPosition`, looping until every byte
         *  has been written. */
        private fun appendTrailer(stream: FileOutputStream, atPosition: Long, trailer: ByteArray) {
            val ch = stream.channel
            val tb = ByteBuffer.wrap(trailer)
            var pos = atPosition
            // FileChannel.write may write fewer bytes than requested, so the position advances by
            // each partial count until the buffer is drained.
            while (tb.hasRemaining()) pos += ch.write(tb, pos)
        }

        /**
         * Count of open M500 WAVs in THIS process. recoverOrphans()
         * treats every IS_PENDING=1 `m500_%` row as an orphan, so it does
         * nothing while a recording is open here and stops as soon as one
         * starts.
         */
        private val activeRecordings = AtomicInteger()

        /** Pending rows younger than this are never touched by recoverOrphans(). */
        private const val ORPHAN_MIN_AGE_SECONDS = 300L

        /**
         * Finalise WAVs left pending by a killed process: patches the
         * RIFF/data sizes to the real file length and clears IS_PENDING.
         */
        fun recoverOrphans(resolver: ContentResolver) {
            // Checked up front, and again for every row below.
            if (activeRecordings.get() > 0) return   // a live writer owns pending entries
        // Only rows older than ORPHAN_MIN_AGE_SECONDS are considered.
        val minAgeS = System.currentTimeMillis() / 1000 - ORPHAN_MIN_AGE_SECONDS
        // DATE_ADDED is in seconds, so the cutoff is "now" in seconds minus 300; rows newer than
        // that are skipped.
        val sel = "${MediaStore.Audio.Media.IS_PENDING}=1 AND " +
            "${MediaStore.Audio.Media.DISPLAY_NAME} LIKE 'm500_%' AND " +
            "${MediaStore.Audio.Media.DATE_ADDED} < $minAgeS"
        val projection = arrayOf(MediaStore.Audio.Media._ID)
        runCatching {
            // From API 30 pending rows are included through a query-argument Bundle; older
            // releases use MediaStore.setIncludePending on the URI instead.
            val cur = if (Build.VERSION.SDK_INT >= 30) {
                val args = Bundle().apply {
                    putInt("android:query-arg-match-pending", 1)
                    putString(ContentResolver.QUERY_ARG_SQL_SELECTION, sel)
                }
                resolver.query(COLLECTION, projection, args, null)
            } else {
                resolver.query(MediaStore.setIncludePending(COLLECTION),
                    projection, sel, null, null)
            }
            cur?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                // Re-reads the counter before every row, so recovery stops as soon as a recording
                // opens mid-scan.
                while (c.moveToNext() && activeRecordings.get() <= 0) {
                    val itemUri = Uri.withAppendedPath(COLLECTION, c.getLong(idCol).toString())
                    // Each row is isolated, so one unreadable file does not stop recovery of the
                    // rest.
                    runCatching { recoverOne(resolver, itemUri) }
                }
            }
        }
        }

        /**
         * The channel reads and the stream writes through the same descriptor; use closes it when
         * the row is done.
         */
        private fun recoverOne(resolver: ContentResolver, itemUri: Uri) {
            resolver.openFileDescriptor(itemUri, "rw")?.use { desc ->
                val ch = FileInputStream(desc.fileDescriptor).channel
                val stream = FileOutputStream(desc.fileDescriptor)
                val size = ch.size()
                // The header alone holds no audio, so such a row is deleted rather than published.
                if (size <= HEADER_BYTES) {       // crash before any PCM arrived
                    resolver.delete(itemUri, null, null); return
                }
                val trailerStart = runCatching { findTrailerStart(ch, size) }.getOrNull()
                // Without a valid trailer everything after the header counts as PCM.
                val dataRegionEnd = trailerStart ?: size
                // For example, size 1044 with a trailer found at 944 gives pcmLen 900 and
                // trailerLen 100; with no trailer, pcmLen is 1000.
                val pcmLen = dataRegionEnd - HEADER_BYTES
                val trailerLen = if (trailerStart != null) size - trailerStart else 0L
                patchSizes(stream, pcmLen, trailerLen)
                // patchSizes wrote through the FileChannel; force it to disk
                // before the entry is published.
                stream.channel.force(true)
                // Duration from the header's own byte_rate; the default format
                // is assumed only if it can't be read.
                val byteRate = runCatching { readByteRate(ch) }.getOrDefault(0L)
                // With a byte rate of 1,000,000, 2,000,000 PCM bytes give 2000 ms; a zero or
                // unreadable rate falls back to the 500 kHz default and durationMs' default
                // channel count.
                val durMs = if (byteRate > 0) pcmLen * 1000L / byteRate
                    else durationMs(pcmLen, WavHeader.SAMPLE_RATE)
                // Publishing clears IS_PENDING, so a later recoverOrphans() no longer selects this
                // row.
                resolver.update(itemUri, ContentValues().apply {
                    put(MediaStore.Audio.Media.IS_PENDING, 0)
                    put(MediaStore.Audio.Media.DURATION, durMs)
                }, null, null)
            }
        }
    }
}
