/*
 * Reads the layout of a RIFF/WAVE file through a caller-supplied read callback, fetching only the
 * 12-byte header, each chunk header and the fmt payload. It records where the audio payload and
 * every chunk after it sit. parse builds the Layout that keepRangesExcluding turns into byte
 * ranges to copy from the source. buildChunk and riffSizeWithTrailer serve the writing side: they
 * frame a new chunk and compute the RIFF size field. No state is kept between calls.
 */
package com.ixrovik.m500.riff

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Minimal RIFF/WAVE chunk parser and chunk builder.
 *
 * A RIFF/WAVE file is a 12-byte header ("RIFF" size "WAVE") followed by a sequence of chunks:
 * `fourCC`(4) + `size`(4 LE) + payload, padded to even length. Chunks may also follow the audio
 * `data` chunk, so a chunked parser is required.
 *
 * This parser reads chunk *headers* through a callback (so it never scans audio samples) while
 * building an index of each chunk's payload location.
 */
object Riff {

    /**
     * Parsed stream format plus where the audio `data` payload and the trailer chunks live in
     * the source file. Raw chunk bytes (including `data`) are not held in memory; only this index.
     */
    data class Layout(
        val sampleRate: Int,
        val channels: Int,
        val bitsPerSample: Int,
        /** Absolute offset of the audio `data` payload in the source file. */
        val dataOffset: Long,
        /** Size of the `data` payload in bytes. */
        val dataSizeBytes: Long,
        /** Trailer chunks (those appearing after `data`, excluding nested LIST sub-chunks). */
        val trailerChunks: List<ChunkRef>,
    ) {
        /**
         * Integer division, so 24 bits gives 3 and 12 bits gives 1.
         */
        val bytesPerSample: Int
            get() = bitsPerSample / 8
        /**
         * Counts frames per channel, e.g. 1,764,000 bytes at 16-bit stereo gives 1,764,000 / 2 / 2
         * = 441,000.
         */
        val totalSamples: Long
            get() = dataSizeBytes / bytesPerSample / channels

        /** Finds a trailer chunk by id, or null. */
        fun chunk(id: String): ChunkRef? = trailerChunks.firstOrNull { it.id == id }
    }

    /**
     * The chunk header starts 8 bytes before payloadOffset, which keepRangesExcluding relies on.
     */
    data class ChunkRef(
        val id: String,
        /** Absolute offset of the chunk payload in the source file. */
        val payloadOffset: Long,
        /** Size of the chunk payload in bytes (as recorded, without padding). */
        val payloadSize: Long,
    )

    /**
     * Builds a RIFF chunk: fourCC (4 ASCII) + size (4 LE) + payload, padded to even length.
     */
    fun buildChunk(id: String, payload: ByteArray): ByteArray {
        require(id.length == 4) { "fourCC must be 4 chars: $id" }
        /**
         * Capacity includes one pad byte for odd payloads: a 5-byte payload gives 8 + 5 + 1 = 14
         * bytes. The pad stays zero because the fresh buffer is never written there, and the size
         * field still records 5.
         */
        val padded = ByteBuffer.allocate(8 + payload.size + (payload.size and 1))
            .order(ByteOrder.LITTLE_ENDIAN)
        padded.put(id.toByteArray(Charsets.US_ASCII)) // 4 bytes
        padded.putInt(payload.size)                    // 4 bytes LE
        padded.put(payload)
        return padded.array()
    }

    /**
     * RIFF size field for a file made of "WAVE", a 16-byte fmt chunk, a `data` chunk of
     * [dataSize] payload bytes and [trailerBytes] of further chunks.
     */
    fun riffSizeWithTrailer(dataSize: Long, trailerBytes: Long): Long {
        // Counts everything after the 8-byte RIFF header, e.g. dataSize 1000 and trailerBytes 40
        // give 4 + 24 + 40 + 1008 = 1076.
        return 4 /* "WAVE" */ + (8 + 16) /* fmt */ + trailerBytes + (8 + dataSize)
    }

    /**
     * Returns the source-file byte ranges to keep, as `[offset, endExclusive]` pairs, covering
     * `[0, fileSize)` except the trailer chunks whose id is in [dropIds] (header, payload and
     * padding byte).
     */
    fun keepRangesExcluding(layout: Layout, fileSize: Long, dropIds: Set<String>): List<LongArray> {
        // Each dropped span runs from the chunk header through the pad byte, e.g. payload at 1000
        // with size 7 gives [992, 1008).
        val dropped = layout.trailerChunks.filter { it.id in dropIds }
            .map { c -> longArrayOf(c.payloadOffset - 8, c.payloadOffset + c.payloadSize + (c.payloadSize and 1)) }
            .sortedBy { it[0] }
        val keep = ArrayList<LongArray>()
        var cursor = 0L
        // Sorting lets one cursor sweep left to right, and moving it only forward stops
        // overlapping spans from re-emitting bytes.
        for (gap in dropped) {
            if (gap[0] > cursor) keep.add(longArrayOf(cursor, gap[0]))
            if (gap[1] > cursor) cursor = gap[1]
        }
        // With nothing dropped, this yields the single range [0, fileSize).
        if (cursor < fileSize) keep.add(longArrayOf(cursor, fileSize))
        return keep
    }

    /**
     * Parses RIFF/WAVE structure from chunk headers via [read] (which returns a buffer of the
     * requested size at the given offset), never touching audio sample bytes.
     */
    fun parse(fileSize: Long, read: (offset: Long, size: Int) -> ByteBuffer): Layout {
        val header = read(0, 12).order(ByteOrder.LITTLE_ENDIAN)
        // The overall size field at offset 4 is not read; chunk walking is bounded by fileSize
        // instead.
        require(header.fourCC(0) == "RIFF" && header.fourCC(8) == "WAVE") { "not a RIFF/WAVE file" }

        var offset = 12L
        var dataOffset = -1L
        var dataSize = -1L
        var sampleRate = 0
        var channels = 0
        var bits = 0
        val trailer = ArrayList<ChunkRef>()

        // Stops once fewer than 8 bytes remain, so a truncated tail is ignored.
        while (offset + 8 <= fileSize) {
            val h = read(offset, 8).order(ByteOrder.LITTLE_ENDIAN)
            val id = h.fourCC(0)
            // Masking reads the size as unsigned 32-bit, so sizes of 2^31 or more stay positive.
            var size = h.getInt(4).toLong() and 0xFFFF_FFFFL
            val payloadOffset = offset + 8
            when {
                id == "fmt " -> {
                    // Reads channels at 2, sample rate at 4 and bits per sample at 14; the format
                    // tag and any extension bytes are skipped.
                    val f = read(payloadOffset, 16).order(ByteOrder.LITTLE_ENDIAN)
                    channels = f.getShort(2).toInt()
                    sampleRate = f.getInt(4)
                    bits = f.getShort(14).toInt()
                }
                id == "data" -> {
                    // E.g. a 1000-byte file with data payload at 44 and declared size 0 gets size
                    // 956.
                    dataOffset = payloadOffset
                    // A zero or overlong size means the data runs to the end of the file.
                    if (size == 0L || payloadOffset + size > fileSize) size = fileSize - payloadOffset
                    dataSize = size
                }
                // Chunks other than fmt that come before data match no branch and are only stepped
                // over.
                dataOffset >= 0L -> {
                    // Trailer chunk (metadata after audio data). Nested LIST sub-chunks are not
                    // indexed individually.
                    val clamped = if (payloadOffset + size > fileSize) fileSize - payloadOffset else size
                    // Clamping keeps the recorded range inside the file, while the walk still
                    // advances by the declared size.
                    trailer.add(ChunkRef(id, payloadOffset, clamped))
                }
            }
            // Chunks are word-aligned regardless of size derivation.
            offset = payloadOffset + size + (size and 1L)
        }

        // Checked after the loop, so a data chunk anywhere in the file is accepted.
        require(dataOffset >= 0 && dataSize >= 0) { "no data chunk found" }
        require(sampleRate > 0 && channels > 0 && bits > 0) { "no fmt chunk found" }
        return Layout(
            sampleRate = sampleRate,
            channels = channels,
            bitsPerSample = bits,
            dataOffset = dataOffset,
            dataSizeBytes = dataSize,
            trailerChunks = trailer,
        )
    }

    /**
     * Absolute get leaves the buffer position unchanged.
     */
    private fun ByteBuffer.fourCC(at: Int): String = ByteArray(4) { get(at + it) }.toString(Charsets.US_ASCII)
}
