/*
 * Reads a FLAC file's metadata blocks and adds RIFF chunks to it, each wrapped in an `application`
 * block, working on either a FileChannel or a byte array. parse starts at offset 4 and reads one
 * 4-byte header at a time through the reader callback. It records each block, decodes STREAMINFO
 * and any `riff` application chunks, and stops at the block whose top header bit is set.
 * appendBlocks first parses the file, then asks carveRegion to overwrite a trailing padding block.
 * If that fails, it inserts the buildAppBlocks output at firstFrameOffset and clears the last flag
 * on the previous final block.
 */
package com.ixrovik.m500.player

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * Parser/patcher for a FLAC stream's metadata-block chain.
 *
 * Reads go through an absolute-offset reader `(pos, len) -> buf`, so the same parser works
 * over a byte array or a [java.nio.channels.FileChannel].
 *
 * [appendBlocks] never rewrites audio: it either reuses a trailing `padding` block or moves
 * the frames right to make room, so every frame stays byte-identical. It throws on anything
 * malformed.
 */
object FlacMeta {
    /**
     * These are the 7-bit type codes from a header's first byte: parse requires type 0 first,
     * carveRegion reuses only a final type 1, and buildAppBlocks writes type 2.
     */
    const val TYPE_STREAMINFO = 0
    const val TYPE_PADDING = 1
    const val TYPE_APPLICATION = 2

    /** The application-block ID a FLAC carries an embedded RIFF chunk under. */
    const val RIFF_APP_ID = "riff"

    /**
     * Since a block's length is 4 plus the chunk size, one chunk can be at most 16,777,211 bytes.
     */
    private const val MAX_BLOCK_LEN = 0xFF_FFFF // 24-bit length field
    private const val STREAMINFO_LEN = 34

    data class StreamInfo(
        val sampleRate: Int,
        val channels: Int,            // 1..8
        val bitsPerSample: Int,
        val totalSamples: Long,
    )

    /** One metadata block. [offset] is the block's 4-byte HEADER; the payload follows it. */
    data class Block(val type: Int, val isLast: Boolean, val offset: Long, val length: Int) {
        /**
         * A header is one flag/type byte followed by a 3-byte big-endian length, so the payload
         * starts 4 bytes in.
         */
        val payloadOffset: Long get() = offset + 4
    }

    /** A RIFF chunk carried by an `application` block ([payloadOffset] = where the chunk's data starts). */
    data class RiffChunk(val id: String, val payloadOffset: Long, val payloadSize: Long)

    /**
     * Where the blocks live. [firstFrameOffset] is where the audio frames begin (= one past
     * the last block), which [appendBlocks] needs to make room.
     */
    class Layout(
        val streamInfo: StreamInfo,
        val blocks: List<Block>,
        val riffChunks: List<RiffChunk>,
        val firstFrameOffset: Long,
    ) {
        /**
         * When several chunks share an id, the first one in file order is returned, and null when
         * there is none.
         */
        fun chunk(id: String): RiffChunk? = riffChunks.firstOrNull { it.id == id }
    }

    /** True when [head] opens with the `fLaC` stream marker. */
    fun isFlac(head: ByteArray): Boolean =
        head.size >= 4 && head[0] == 'f'.code.toByte() && head[1] == 'L'.code.toByte() &&
            head[2] == 'a'.code.toByte() && head[3] == 'C'.code.toByte()

    /** Parse the whole block chain. [read] must return a buffer slice of the requested range. */
    fun parse(fileSize: Long, read: (pos: Long, len: Int) -> ByteBuffer): Layout {
        // The minimum is 42 bytes: the marker, one block header and a full STREAMINFO payload.
        require(fileSize >= 4 + 4 + STREAMINFO_LEN) { "too short for a FLAC stream" }
        val magic = read(0, 4)
        // Absolute gets from the slice's position copy out the marker and leave the buffer
        // position unchanged.
        require(magic.remaining() >= 4 && isFlac(ByteArray(4) { magic[magic.position() + it] })) { "not a FLAC stream" }

        val blocks = ArrayList<Block>()
        val riffChunks = ArrayList<RiffChunk>()
        var pos = 4L
        var streamInfo: StreamInfo? = null
        var isLast = false
        // The loop ends only on a header with bit 0x80 set, and each pass checks that the header
        // and payload fit in fileSize, so a chain that never sets the flag fails a require instead
        // of reading past the end.
        while (!isLast) {
            require(pos + 4 <= fileSize) { "truncated metadata header at $pos" }
            val h = read(pos, 4)
            require(h.remaining() >= 4) { "short read at $pos" }
            val head = h.get(h.position()).toInt() and 0xFF
            // For example, a first byte of 0x81 means last = true and type 1 (padding).
            isLast = head and 0x80 != 0
            val type = head and 0x7F
            require(type != 127) { "invalid metadata block type 127" }
            // The length is a 24-bit big-endian value, so bytes 00 01 0A give 266.
            val length = (
                ((h.get(h.position() + 1).toInt() and 0xFF) shl 16) or
                    ((h.get(h.position() + 2).toInt() and 0xFF) shl 8) or
                    (h.get(h.position() + 3).toInt() and 0xFF)
                )
            val payload = pos + 4
            require(payload + length <= fileSize) { "metadata block overruns file at $pos" }

            if (blocks.isEmpty()) {
                require(type == TYPE_STREAMINFO && length >= STREAMINFO_LEN) { "first block is not STREAMINFO" }
                streamInfo = parseStreamInfo(read(payload, STREAMINFO_LEN))
            }
            // Blocks shorter than 12 bytes cannot hold the app id, chunk id and size. Application
            // blocks with any other id get null from riffChunkOf and appear only in blocks.
            if (type == TYPE_APPLICATION && length >= 12) {
                // [4 app id "riff"][4 chunk id][4 LE size][payload].
                val ch = riffChunkOf(read(payload, 12), payload, length)
                if (ch != null) riffChunks.add(ch)
            }
            blocks.add(Block(type, isLast, pos, length))
            // Each header starts right after the previous payload, so after the final block pos is
            // the first audio frame.
            pos = payload + length
        }
        // This cannot be null, because the first pass either set it or threw.
        return Layout(streamInfo!!, blocks, riffChunks, firstFrameOffset = pos)
    }

    /**
     * The array is wrapped without copying; parse checks bounds against bytes.size before each
     * read.
     */
    fun parse(bytes: ByteArray): Layout =
        parse(bytes.size.toLong()) { p, len ->
            ByteBuffer.wrap(bytes, p.toInt(), len).slice()
        }

    /**
     * Add [riffChunks] as embedded-RIFF `application` blocks, mutating [ch] in place.
     * When the last block is `padding`, the new app blocks reuse that padding's bytes -
     * the frames never move and the file size never changes. Otherwise the frames shift
     * right by exactly the newly-needed bytes.
     *
     * Either way the result is a reparsable file and the frames are byte-identical.
     */
    @Throws(IOException::class)
    fun appendBlocks(ch: FileChannel, riffChunks: List<ByteArray>) {
        if (riffChunks.isEmpty()) return
        val size = ch.size()
        val layout = parse(size) { p, len -> readAt(ch, p, len) }

        // A carve rewrites exactly the old padding's bytes, so the channel size stays the same.
        val carved = carveRegion(layout, riffChunks)
        if (carved != null) {
            writeAt(ch, carved.offset, carved.bytes)
            ch.force(false)
            return
        }

        // Shift path. The last existing block loses its isLast bit, and the new app
        // blocks go where the frames used to begin.
        val app = buildAppBlocks(riffChunks, last = true)
        // The tail moves right by app.size, which leaves a gap of exactly app.size bytes at
        // firstFrameOffset for the new blocks to fill. Block headers lie before that offset, so
        // their positions do not change.
        shiftTailRight(ch, layout.firstFrameOffset, size - layout.firstFrameOffset, app.size)
        writeAt(ch, layout.blocks.last().offset, byteArrayOf(clearLastBit(ch, layout.blocks.last())))
        writeAt(ch, layout.firstFrameOffset, app)
        // force(false) flushes file content but not file metadata.
        ch.force(false)
    }

    /**
     * The same edit for in-memory bytes. Returns a new array, or [bytes] itself when there
     * is nothing to add.
     */
    fun appendBlocks(bytes: ByteArray, riffChunks: List<ByteArray>): ByteArray {
        if (riffChunks.isEmpty()) return bytes
        val layout = parse(bytes)
        val carved = carveRegion(layout, riffChunks)
        if (carved != null) {
            // Working on a copy leaves the caller's array unchanged.
            val out = bytes.copyOf()
            System.arraycopy(carved.bytes, 0, out, carved.offset.toInt(), carved.bytes.size)
            return out
        }
        val app = buildAppBlocks(riffChunks, last = true)
        val split = layout.firstFrameOffset.toInt()
        val out = ByteArray(bytes.size + app.size)
        System.arraycopy(bytes, 0, out, 0, split)
        System.arraycopy(app, 0, out, split, app.size)
        // For example, with firstFrameOffset 8292 and 20 new bytes, the frames move to start at
        // 8312.
        System.arraycopy(bytes, split, out, split + app.size, bytes.size - split)
        // The old final header lies before split, so its index is the same in out, and masking
        // with 0x7F keeps its type.
        out[layout.blocks.last().offset.toInt()] = (out[layout.blocks.last().offset.toInt()].toInt() and 0x7F).toByte()
        return out
    }

    /**
     * Bytes 10 to 17 of the payload hold a 20-bit sample rate, a 3-bit channel count minus one, a
     * 5-bit sample size minus one and a 36-bit sample count.
     */
    private fun parseStreamInfo(p: ByteBuffer): StreamInfo {
        require(p.remaining() >= STREAMINFO_LEN) { "short STREAMINFO" }
        val b = p.position()
        fun g(i: Int) = p.get(b + i).toInt() and 0xFF
        // For example, bytes 0x0A, 0xC4 and a high nibble of 4 give 0xA000 | 0xC40 | 4 = 0xAC44 =
        // 44100.
        val sampleRate = (g(10) shl 12) or (g(11) shl 4) or (g(12) ushr 4)
        // With byte 12 = 0x42, channels = (0x21 & 7) + 1 = 2; with byte 13 = 0xF0, bits = (0 | 15)
        // + 1 = 16.
        val channels = ((g(12) ushr 1) and 0x07) + 1
        val bits = (((g(12) and 1) shl 4) or (g(13) ushr 4)) + 1
        // The low nibble of byte 13 holds the top 4 bits of the 36-bit count.
        val totalSamples =
            g(13).toLong().and(0x0F).shl(32) or
                (g(14).toLong() shl 24) or (g(15).toLong() shl 16) or
                (g(16).toLong() shl 8) or g(17).toLong()
        // A rate of 0 is rejected, while the other fields are not range-checked.
        require(sampleRate > 0) { "STREAMINFO sample rate is 0" }
        return StreamInfo(sampleRate, channels, bits, totalSamples)
    }

    /**
     * head holds the block's first 12 payload bytes and body is that payload's absolute offset, so
     * the chunk data starts at body + 12.
     */
    private fun riffChunkOf(head: ByteBuffer, body: Long, blockLen: Int): RiffChunk? {
        if (head.remaining() < 12) return null
        val p = head.position()
        if (String(ByteArray(4) { head[p + it] }, Charsets.US_ASCII) != RIFF_APP_ID) return null
        val id = String(ByteArray(4) { head[p + 4 + it] }, Charsets.US_ASCII)
        // RIFF subchunk sizes are little-endian; the enclosing block header is big-endian.
        val declared = head.order(ByteOrder.LITTLE_ENDIAN).getInt(p + 8).toLong() and 0xFFFFFFFFL
        val available = (blockLen - 12).toLong()
        // The size is clamped to what the block holds: a declared 1000 in a block of length 112
        // gives 100.
        return RiffChunk(id, body + 12, minOf(declared, available))
    }

    // ---------------------------------------------------------------- internals

    private class Carve(val offset: Long, val bytes: ByteArray)

    /** When the last block is `padding` big enough for [riffChunks], the new app blocks are
     *  written over that padding's bytes (leftover padding re-written in place, if any). */
    private fun carveRegion(layout: Layout, riffChunks: List<ByteArray>): Carve? {
        val last = layout.blocks.last()
        /**
         * Only a final padding block is reused; padding anywhere else is ignored.
         */
        if (last.type != TYPE_PADDING) return null
        val budget = 4 + last.length // the padding's header + payload
        val need = riffChunks.sumOf { it.size + 8 } // each chunk gets an app-block header
        val leftover = budget - need
        /**
         * For example, padding of length 100 gives a budget of 104, and one 40-byte chunk needs
         * 48, leaving 56 (a new header plus 52 padding bytes). A leftover of 0 fills the space
         * exactly, while 1 to 3 or a negative value returns null so the caller shifts instead.
         */
        if (leftover != 0 && leftover < 4) return null // too small to hold a padding header
        /**
         * The new final app block carries the last flag only when no padding follows it.
         */
        val appBytes = buildAppBlocks(riffChunks, last = leftover == 0)
        /**
         * out is exactly budget bytes long, so it covers the whole old padding; the remaining
         * padding payload stays zero from allocation.
         */
        val out = ByteArray(budget)
        System.arraycopy(appBytes, 0, out, 0, appBytes.size)
        if (leftover >= 4) {
            val pad = leftover - 4
            out[appBytes.size] = (0x80 or TYPE_PADDING).toByte() // last, padding
            out[appBytes.size + 1] = (pad ushr 16).toByte()
            out[appBytes.size + 2] = (pad ushr 8).toByte()
            out[appBytes.size + 3] = pad.toByte()
        }
        return Carve(last.offset, out)
    }

    /** One embedded-RIFF `application` block per chunk, the last carrying the isLast bit. */
    private fun buildAppBlocks(riffChunks: List<ByteArray>, last: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        riffChunks.forEachIndexed { i, chunk ->
            require(chunk.size >= 8) { "not a RIFF chunk: ${chunk.size} bytes" }
            // The embedded RIFF chunk must be a valid chunk: id(4) + LE size that covers the
            // body, optionally followed by the even-align pad byte for an odd body.
            val declared = (
                (chunk[4].toInt() and 0xFF) or
                    ((chunk[5].toInt() and 0xFF) shl 8) or
                    ((chunk[6].toInt() and 0xFF) shl 16) or
                    ((chunk[7].toInt() and 0xFF) shl 24)
                ).toLong()
            // The size must be exact or include one pad byte for an odd body: a declared 5 accepts
            // 13 or 14 bytes.
            require(chunk.size.toLong() == 8L + declared ||
                chunk.size.toLong() == 8L + declared + (declared and 1L)) { "RIFF chunk size field ($declared) does not match ${chunk.size} bytes" }
            // On disk each block takes blockLen + 4 = chunk.size + 8 bytes, which matches
            // carveRegion's need.
            val blockLen = 4 + chunk.size // riff id + chunk bytes
            require(blockLen <= MAX_BLOCK_LEN) { "chunk too large for one metadata block" }
            val blockHead = (if (last && i == riffChunks.size - 1) 0x80 else 0) or TYPE_APPLICATION
            out.write(
                byteArrayOf(
                    blockHead.toByte(),
                    (blockLen ushr 16).toByte(), (blockLen ushr 8).toByte(), blockLen.toByte(),
                ),
            )
            out.write(RIFF_APP_ID.toByteArray(Charsets.US_ASCII)) // 4-byte id
            out.write(chunk)
        }
        return out.toByteArray()
    }

    /** Move [len] bytes starting at absolute [start] right by [by], back-to-front so nothing
     *  is read after it has been written over. Costs one transient buffer, not the file. */
    @Throws(IOException::class)
    private fun shiftTailRight(ch: FileChannel, start: Long, len: Long, by: Int) {
        if (len <= 0 || by <= 0) return
        val buf = ByteBuffer.allocate(minOf(len, SHIFT_CHUNK).toInt())
        var end = start + len
        // The copy runs from the end backward because the destination is to the right. For
        // example, a 10 MiB tail is copied in windows [6,10), [2,6) and [0,2) MiB.
        while (end > start) {
            val n = minOf(end - start, buf.capacity().toLong()).toInt()
            val from = end - n
            // Explicit (pos, len) reads: the file offset has to stay absolute across the loop.
            buf.clear().limit(n)
            var p = from
            while (buf.hasRemaining()) {
                val r = ch.read(buf, p)
                require(r >= 0) { "unexpected EOF shifting frames at $p" }
                p += r
            }
            buf.flip()
            var w = from + by
            while (buf.hasRemaining()) w += ch.write(buf, w)
            end = from
        }
    }

    /**
     * The header byte is read back and returned with bit 7 cleared and the type kept.
     */
    private fun clearLastBit(ch: FileChannel, block: Block): Byte {
        val b = readAt(ch, block.offset, 1)
        return (b.get(b.position()).toInt() and 0x7F).toByte()
    }

    private fun readAt(ch: FileChannel, pos: Long, len: Int): ByteBuffer {
        val buf = ByteBuffer.allocate(len)
        var p = pos
        while (buf.hasRemaining()) {
            val r = ch.read(buf, p)
            // At EOF the loop stops early and the flipped buffer is shorter than len, which the
            // remaining() checks in parse catch.
            if (r < 0) break
            p += r
        }
        buf.flip()
        return buf
    }

    @Throws(IOException::class)
    private fun writeAt(ch: FileChannel, pos: Long, bytes: ByteArray) {
        val buf = ByteBuffer.wrap(bytes)
        var p = pos
        // A positional write like this never moves the channel's own position.
        while (buf.hasRemaining()) p += ch.write(buf, p)
    }

    private const val SHIFT_CHUNK = 4L * 1024 * 1024
}
