/*
 * Streams 16-bit little-endian PCM into a native FLAC encoder that writes straight into a new
 * MediaStore audio entry. Construction inserts the entry as pending, opens a read-write descriptor
 * and starts the encoder, and undoes the earlier steps if a later one fails. Each write feeds the
 * encoder, a running digest of the raw bytes and a byte count. Only one of finish or abandon takes
 * effect: finish publishes the entry with its duration, and abandon deletes it.
 */
package com.ixrovik.m500.player

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.ixrovik.m500.WavFile
import com.ixrovik.m500.prov.PcmDigest
import java.io.IOException

class FlacWriter(
    private val resolver: ContentResolver,
    val displayName: String,
    private val sampleRate: Int,
    private val channels: Int = 1,
) {

    companion object {
        const val COMPRESSION_LEVEL = 5

        private val collection: Uri by lazy {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
    }

    val uri: Uri
    private val pfd: ParcelFileDescriptor
    private val digest = PcmDigest()
    private var handle: Long
    /**
     * Set by the first call to finish or abandon, so any later call to either returns at once.
     */
    private var finished = false
    var dataBytes: Long = 0L
        private set
    private var shortBuf = ShortArray(64 * 1024)

    /**
     * Each frame is two bytes per channel, so 192000 bytes in stereo give 48000 frames.
     */
    val frames: Long get() = dataBytes / (channels * 2L)

    init {
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/flac")
            put(MediaStore.Audio.Media.RELATIVE_PATH, WavFile.RELATIVE_PATH)
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
        uri = resolver.insert(collection, values)
            ?: throw IOException("MediaStore insert failed for $displayName")
        pfd = try {
            resolver.openFileDescriptor(uri, "rw")
                ?: throw IOException("openFileDescriptor returned null for $displayName")
        } catch (e: Exception) {
            // Removes the pending entry so that a failed open leaves nothing behind.
            runCatching { resolver.delete(uri, null, null) }
            // Non-IO failures are wrapped so the constructor only throws IOException.
            throw if (e is IOException) e else IOException("openFileDescriptor failed", e)
        }
        handle = FlacNative.nativeOpen(pfd.fd, sampleRate, 16, channels, COMPRESSION_LEVEL)
        if (handle == 0L) {
            runCatching { pfd.close() }
            runCatching { resolver.delete(uri, null, null) }
            throw IOException("FLAC encoder open failed for $displayName")
        }
    }

    fun write(buffer: ByteArray, length: Int) {
        val n = length / 2
        if (shortBuf.size < n) shortBuf = ShortArray(n)
        // Input is little-endian 16-bit PCM.
        var bi = 0
        for (j in 0 until n) {
            val lo = buffer[bi].toInt() and 0xFF
            val hi = buffer[bi + 1].toInt()
            // The high byte stays signed so its sign carries into the sample, while the low byte
            // is masked; bytes 0x00 then 0xFF give -256.
            shortBuf[j] = ((hi shl 8) or lo).toShort()
            bi += 2
        }
        if (!FlacNative.nativeWrite(handle, shortBuf, n)) {
            throw IOException("FLAC encode failed for $displayName")
        }
        // The digest covers the original bytes, not the converted samples.
        digest.update(buffer, length)
        dataBytes += length
    }

    fun hexDigest(): String = digest.hexDigest()

    fun finish() {
        if (finished) return
        finished = true
        val ok = FlacNative.nativeFinish(handle)
        handle = 0L
        runCatching { pfd.close() }
        if (ok) {
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.IS_PENDING, 0)
                // Duration in milliseconds: 48000 frames at 48000 Hz give 1000.
                put(MediaStore.Audio.Media.DURATION, frames * 1000L / sampleRate)
            }
            runCatching { resolver.update(uri, values, null, null) }
        } else {
            runCatching { resolver.delete(uri, null, null) }
            throw IOException("FLAC finish/verify failed for $displayName")
        }
    }

    fun abandon() {
        if (finished) return
        finished = true
        FlacNative.nativeAbandon(handle)
        handle = 0L
        runCatching { pfd.close() }
        runCatching { resolver.delete(uri, null, null) }
    }
}
