/*
 * Wraps each provenance payload with Riff.buildChunk and joins the chunks into one trailer buffer,
 * and checks that a run of segment records forms an unbroken chain. checkContinuity compares each
 * record only with the one before it, so callers must pass links in segment order.
 */
package com.ixrovik.m500.prov

import com.ixrovik.m500.riff.Riff

object ManifestChunk {
    const val PROV = "PROV"
    const val PSIG = "PSIG"
    const val PCRT = "PCRT"
    const val PLOC = "PLOC"
    const val PGNS = "PGNS"

    /**
     * prevSegmentSha256 is never read for the first link, but on any later link a null counts as a
     * break, because it cannot equal the non-null provSha256.
     */
    data class ChainLink(
        val segmentIndex: Int,
        val monotonicCounter: Long,
        val provSha256: String,
        val prevSegmentSha256: String?,
    )

    /**
     * Builds the concatenated trailer chunk bytes.
     * Order: PROV, PSIG, PCRT, PLOC (optional), PGNS (optional).
     */
    fun buildTrailer(
        provJson: ByteArray,
        psig: ByteArray,
        pcrtPem: ByteArray,
        plocJson: ByteArray?,
        pgnsGz: ByteArray?,
    ): ByteArray {
        val chunks = ArrayList<ByteArray>(5)
        chunks.add(Riff.buildChunk(PROV, provJson))
        chunks.add(Riff.buildChunk(PSIG, psig))
        chunks.add(Riff.buildChunk(PCRT, pcrtPem))
        /**
         * A null payload and an empty payload are treated the same, so neither adds a chunk.
         */
        if (plocJson != null && plocJson.isNotEmpty()) chunks.add(Riff.buildChunk(PLOC, plocJson))
        if (pgnsGz != null && pgnsGz.isNotEmpty()) chunks.add(Riff.buildChunk(PGNS, pgnsGz))

        val total = chunks.sumOf { it.size }
        val out = ByteArray(total)
        var off = 0
        for (c in chunks) {
            System.arraycopy(c, 0, out, off, c.size)
            off += c.size
        }
        return out
    }

    /**
     * Verifies monotonic counter + hash-chain continuity across segments.
     *
     * Returns null if continuity holds, or a human-readable error string.
     */
    fun checkContinuity(links: List<ChainLink>): String? {
        // Lists of zero or one link pass. The counter must rise strictly, so 7 followed by 7
        // fails. Only the first failure is reported, and the counter check comes before the hash
        // check.
        for (i in 1 until links.size) {
            val prev = links[i - 1]
            val curr = links[i]
            if (curr.monotonicCounter <= prev.monotonicCounter) {
                return "monotonic counter rewound at segment ${curr.segmentIndex}: " +
                    "${curr.monotonicCounter} <= ${prev.monotonicCounter}"
            }
            if (curr.prevSegmentSha256 != prev.provSha256) {
                return "broken hash chain at segment ${curr.segmentIndex}: " +
                    "prevSegmentSha256 does not match segment ${prev.segmentIndex}"
            }
        }
        return null
    }
}
