/*
 * Builds note chunks and splices them into an existing trailer buffer. The list from
 * buildNoteChunks is meant as the newNoteChunks argument of rebuildTrailer. rebuildTrailer walks
 * the chunk list of a parsed Riff.Layout and maps each absolute payload offset back into
 * trailerBytes.
 */
package com.ixrovik.m500.prov

import com.ixrovik.m500.riff.Riff
import java.io.ByteArrayOutputStream

/**
 * Helpers for the note chunks PNOT and PNSG.
 *
 * The trailer-mutation logic in [rebuildTrailer] preserves byte-exact
 * pass-through of all other chunks so an edit/sign cycle does not strip
 * anything the writer didn't touch.
 *
 * Stateless and pure — IO is the caller's responsibility.
 */
object NoteChunk {

    const val PNOT = "PNOT"
    const val PNSG = "PNSG"

    /**
     * Cap on the trailer buffer size (96 MiB).
     */
    const val MAX_TRAILER_BYTES = 96L * 1024 * 1024

    /**
     * Construct the note chunk bytes ready to drop into the trailer. PCRT
     * is included only when a certificate is given.
     */
    fun buildNoteChunks(
        pnotJson: ByteArray,
        pnsg: ByteArray,
        pcrtPem: ByteArray?,
    ): List<ByteArray> {
        val out = ArrayList<ByteArray>(3)
        out.add(Riff.buildChunk(PNOT, pnotJson))
        out.add(Riff.buildChunk(PNSG, pnsg))
        // Only PNOT and PNSG are dropped on rebuild, so this PCRT is appended after any PCRT the
        // trailer already holds.
        if (pcrtPem != null) out.add(Riff.buildChunk("PCRT", pcrtPem))
        return out
    }

    /**
     * Rebuild the trailer with fresh note chunks.
     *
     * Existing PNOT and PNSG chunks are dropped; every other chunk listed in
     * [layout] is copied byte-for-byte (including its pad byte) from
     * [trailerBytes], which holds the bytes starting right after the padded
     * `data` payload. The new note chunks are appended at the end.
     *
     * The returned bytes do NOT include the 8-byte `fmt `/`data` headers
     * or `RIFF<size>WAVE` prefix; the caller stitches those around the
     * (untouched) `data` payload.
     */
    fun rebuildTrailer(
        layout: Riff.Layout,
        trailerBytes: ByteArray,
        newNoteChunks: List<ByteArray>,
    ): ByteArray {
        // This is the absolute offset where the trailer begins: the end of the data payload, plus
        // one pad byte when its size is odd. For example, dataOffset 44 and size 1001 give 1046.
        val trailerStart = layout.dataOffset + layout.dataSizeBytes + (layout.dataSizeBytes and 1L)
        val out = ByteArrayOutputStream(trailerBytes.size + newNoteChunks.sumOf { it.size })
        for (c in layout.trailerChunks) {
            if (c.id == PNOT || c.id == PNSG) continue
            // Chunk header sits 8 bytes before the payload.
            val startRel = (c.payloadOffset - 8 - trailerStart).toInt()
            // Continuing that example, a payload at 1054 with size 5 spans relative bytes 0 to 14:
            // an 8-byte header, 5 payload bytes and 1 pad byte.
            val endRel = (c.payloadOffset + c.payloadSize + (c.payloadSize and 1L) - trailerStart).toInt()
            out.write(trailerBytes, startRel, endRel - startRel)
        }
        // Kept chunks stay in their original order, and the notes always end up last.
        for (nc in newNoteChunks) out.write(nc)
        return out.toByteArray()
    }

}
