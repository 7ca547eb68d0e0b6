/*
 * Reads a mono 16-bit PCM WAV from a content Uri and hands it out as float samples for playback.
 * The constructor opens the descriptor and channel, lets Riff parse the header through positional
 * reads, and rejects other formats. It closes everything itself if setup fails. After that,
 * seekToSample and readSamples share one cursor, counted in samples, that maps to a byte offset in
 * the data chunk. Callers must call close() when done; no reads are possible after that.
 */
package com.ixrovik.m500.player

import android.content.ContentResolver
import android.net.Uri
import android.os.ParcelFileDescriptor

import com.ixrovik.m500.riff.Riff

import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * A WAV SampleSource backed by an Android content Uri: mono 16-bit PCM delivered as normalized floats.
 *
 * The RIFF layout is parsed from a FileChannel opened on the descriptor. [readSamples] then streams the data chunk
 * by absolute offset into a reused direct buffer, converting int16 -> [-1,1] floats, so RAM stays flat regardless
 * of clip length.
 */
class WavReader(resolver: ContentResolver, uri: Uri) : SampleSource {

    private val pfd: ParcelFileDescriptor
    private val channel: FileChannel
    val layout: Riff.Layout
    override val totalSamples: Long
    override val sampleRate: Int

    private val dataOffset: Long
    private var cursor = 0L
    // Reused direct scratch buffer for one read block; 128 Ki samples = 256 KB of int16 bytes.
    private val block = ByteBuffer.allocateDirect(BLOCK_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN)

    init {
        pfd = resolver.openFileDescriptor(uri, "r")
            ?: throw IOException("openFileDescriptor returned null for $uri")
        channel = FileInputStream(pfd.fileDescriptor).channel
        // A failure while parsing closes the descriptor and channel before rethrowing, because a
        // constructor that throws leaves the caller no object to close.
        try {
            layout = Riff.parse(channel.size()) { off: Long, n: Int ->
                val b = ByteBuffer.allocate(n); readFully(b, off); b
            }
        } catch (t: Throwable) {
            closeQuietly()
            throw t
        }
        // readSamples assumes exactly 2 bytes per sample and one channel, so any other layout is
        // refused here.
        if (layout.channels != 1 || layout.bitsPerSample != 16) {
            closeQuietly()
            throw IllegalArgumentException(
                "expected mono 16-bit, got ${layout.sampleRate} Hz / ${layout.channels} ch / ${layout.bitsPerSample}-bit")
        }
        totalSamples = layout.totalSamples
        sampleRate = layout.sampleRate
        dataOffset = layout.dataOffset
    }

    override fun seekToSample(sample: Long) {
        // Clamped so that seeking past the end leaves the cursor at totalSamples, after which
        // readSamples returns 0.
        cursor = sample.coerceIn(0L, totalSamples)
    }

    /** Current sample position. */
    fun currentSample(): Long = cursor

    override fun readSamples(out: FloatArray, n: Int): Int {
        var produced = 0
        while (produced < n && cursor < totalSamples) {
            val remaining = totalSamples - cursor
            // Example: n=300000 from position 0 of a long clip reads blocks of 131072, 131072 and
            // 37856 samples.
            val want = minOf((n - produced).toLong(), minOf(remaining, BLOCK_SAMPLES.toLong())).toInt()
            val bytePos = dataOffset + cursor * 2L
            // Limiting to want*2 bytes stops the read at this block's samples even though the
            // buffer holds more.
            block.clear(); block.limit(want * 2)
            readFully(block, bytePos)
            block.flip()
            // The short view takes the buffer's little-endian order, matching WAV sample byte
            // order.
            val sb = block.asShortBuffer()
            // Dividing by 32768 maps -32768 to exactly -1.0 and 32767 to about 0.99997.
            for (i in 0 until want) out[produced + i] = sb.get(i) / 32768f
            produced += want
            cursor += want
        }
        // Fewer than n samples are returned only when the end of the data is reached; 0 means the
        // cursor was already at the end.
        return produced
    }

    fun close() = closeQuietly()

    private fun closeQuietly() {
        // Each close is wrapped separately so a failure closing the channel still closes the
        // descriptor.
        runCatching { channel.close() }
        runCatching { pfd.close() }
    }

    /** Fill [buf] fully from [pos] by absolute offset (FileChannel reads don't move a seek position, so repeat them). */
    private fun readFully(buf: ByteBuffer, pos: Long) {
        var p = pos
        while (buf.hasRemaining()) {
            val r = channel.read(buf, p)
            // A negative return means end of file; the loop then stops with buf only partly
            // filled.
            if (r < 0) break
            p += r
        }
    }

    companion object {
        private const val BLOCK_SAMPLES = 128 * 1024
    }
}
