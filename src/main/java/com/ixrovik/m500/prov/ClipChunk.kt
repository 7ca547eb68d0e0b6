/*
 * Wraps the provenance payloads into RIFF chunks through Riff.buildChunk and returns them as a
 * list in a fixed order: PCLP, then PCSG, then an optional PCRT.
 */
package com.ixrovik.m500.prov

import com.ixrovik.m500.riff.Riff

/**
 * Builds the PCLP (JSON) / PCSG (binary) / PCRT (PEM text) RIFF custom chunks for a clip WAV, in the order
 * PCLP, PCSG, [PCRT].
 */
object ClipChunk {
    const val PCLP = "PCLP"
    const val PCSG = "PCSG"

    /**
     * The provenance RIFF chunks for a clip: PCLP | PCSG [| PCRT] in exactly that order, each built by
     * [Riff.buildChunk]. PCRT is included only when a PEM is supplied.
     */
    fun buildClipChunks(pclpJson: ByteArray, pcsg: ByteArray, pcrtPemOrNull: ByteArray?): List<ByteArray> {
        val order = ArrayList<ByteArray>(3)
        order.add(Riff.buildChunk(PCLP, pclpJson))
        order.add(Riff.buildChunk(PCSG, pcsg))
        // A null PEM leaves PCRT out entirely; an empty array still produces a chunk.
        if (pcrtPemOrNull != null) order.add(Riff.buildChunk("PCRT", pcrtPemOrNull))
        return order
    }
}
