/*
 * Builds, reads and removes tag chunk groups in the RIFF trailer that follows the data chunk.
 * buildTagChunks emits a PTAG chunk, then a PTSG chunk, then an optional PCRT chunk. parseTags and
 * rebuildTrailerWithoutTag both depend on that order, because they pair each PTAG only with the
 * chunk directly after it. Both walk layout.trailerChunks, whose offsets are absolute file
 * positions.
 */
package com.ixrovik.m500.prov

import com.ixrovik.m500.riff.Riff
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * RIFF chunk layout for a tag in the file trailer.
 *
 * A trailer carries 0..N tag blobs, each consisting of the following
 * chunks in this fixed order:
 *
 *   PTAG<size><tag_payload.json bytes>      -- tag payload
 *   PTSG<size><signature bytes>             -- detached signature
 *   PCRT<size><tag-envelope-pem bytes>      -- optional cert for THIS tag
 */
object TagChunk {
    const val PTAG = "PTAG"
    const val PTSG = "PTSG"

    /** Build the PTAG, PTSG and optional PCRT chunks for a tag. */
    fun buildTagChunks(
        ptagJson: ByteArray,
        ptsg: ByteArray,
        pcrtPem: ByteArray?,
    ): List<ByteArray> {
        // Capacity 3 covers every chunk a tag can have; PTSG must directly follow PTAG or readers
        // will not link the signature.
        val out = ArrayList<ByteArray>(3)
        out.add(Riff.buildChunk(PTAG, ptagJson))
        out.add(Riff.buildChunk(PTSG, ptsg))
        if (pcrtPem != null) out.add(Riff.buildChunk("PCRT", pcrtPem))
        return out
    }

    /**
     * Parse all PTAG chunks from a [Riff.Layout]'s trailer chunks.
     * Returns one entry per PTAG, with the PTSG that directly follows it, if any.
     */
    fun parseTags(
        layout: Riff.Layout,
        read: (Long, Int) -> ByteBuffer,
    ): List<ParsedTag> {
        val tags = layout.trailerChunks
        val out  = ArrayList<ParsedTag>()
        for (i in tags.indices) {
            val c = tags[i]
            // Only PTAG entries start a result; other chunk ids are passed over.
            if (c.id == PTAG) {
                val payload = bytesAt(read, c.payloadOffset, c.payloadSize.toInt())
                // The signature is taken only from the very next chunk; if that chunk is not a
                // PTSG or there is none, ptsgBytes is null and signed is false.
                val sig  = tags.getOrNull(i + 1)?.takeIf { it.id == PTSG }?.let { bytesAt(read, it.payloadOffset, it.payloadSize.toInt()) }
                out.add(ParsedTag(payloadBytes = payload, ptsgBytes = sig))
            }
        }
        return out
    }

    /**
     * Rebuild only the trailer region of a tagged file. Drops the first PTAG
     * whose payload is accepted by [tagUuidPayloadMatcher], together with the
     * PTSG that directly follows it; all other chunks are copied verbatim.
     */
    fun rebuildTrailerWithoutTag(
        layout: Riff.Layout,
        trailerBytes: ByteArray,
        tagUuidPayloadMatcher: (String) -> Boolean,  // called with the JSON of each PTAG
    ): ByteArray {
        // The trailer starts after the data payload plus one pad byte when its size is odd, e.g.
        // dataOffset 44 and dataSizeBytes 1001 give 44 + 1001 + 1 = 1046.
        val trailerStart = layout.dataOffset + layout.dataSizeBytes + (layout.dataSizeBytes and 1L)
        val out = ByteArrayOutputStream(trailerBytes.size)

        val chunks = layout.trailerChunks
        var i = 0
        var removed = false
        while (i < chunks.size) {
            val c = chunks[i]
            if (!removed && c.id == PTAG) {
                // Subtracting trailerStart turns an absolute file offset into an index in
                // trailerBytes.
                val jsonStart = (c.payloadOffset - trailerStart).toInt()
                val json = String(trailerBytes, jsonStart, c.payloadSize.toInt(), Charsets.UTF_8)
                // Once one tag matches, removed stops further PTAG checks, so later matching tags
                // are kept.
                if (tagUuidPayloadMatcher(json)) {
                    removed = true
                    i++
                    // Skip the PTSG that follows.
                    if (i < chunks.size && chunks[i].id == PTSG) i++
                    continue
                }
            }
            // Re-emit chunk verbatim - chunk header is 8 bytes before payloadOffset.
            val relStart = (c.payloadOffset - 8 - trailerStart).toInt()
            // The end includes the pad byte for odd payloads, e.g. offset 1054 and size 5 end at
            // 1060 before the subtraction.
            val relEnd   = (c.payloadOffset + c.payloadSize + (c.payloadSize and 1) - trailerStart).toInt()
            out.write(trailerBytes, relStart, relEnd - relStart)
            i++
        }
        return out.toByteArray()
    }

    private fun bytesAt(read: (Long, Int) -> ByteBuffer, pos: Long, len: Int): ByteArray {
        val bb = read(pos, len)
        // The array is sized by the buffer's remaining bytes, not by the requested len.
        val arr = ByteArray(bb.remaining())
        bb.get(arr)
        return arr
    }

    class ParsedTag(
        val payloadBytes: ByteArray,
        val ptsgBytes: ByteArray?,
    ) {
        val json get() = String(payloadBytes, Charsets.UTF_8)
        val signed get() = ptsgBytes != null
    }
}
