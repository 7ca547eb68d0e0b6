/*
 * Declares plain data holders inside the ProvenanceJson object for tags, partly filled tag
 * extracts, recording times and segment references; they hold values only, with no behavior or
 * shared state.
 */
package com.ixrovik.m500.prov

// This file is an excerpt of the ProvenanceJson class. It holds the last group of nested
// data classes that describe tags, tag extracts, timing info and segment references.
// Members used here but declared in other parts:
//   class ClockSample
//   class SyncAnchor
object ProvenanceJson {
    /**
     * A tag spans samples t0Sample to t1Sample at sampleRate in the named stream, and only the
     * band limits may be null.
     */
    data class Tag(
        val tagUuid: String,
        val stream: String,
        val t0Sample: Long,
        val t1Sample: Long,
        val sampleRate: Int,
        val bandLoHz: Double?,
        val bandHiHz: Double?,
        val text: String,
        val createdUtcMs: Long,
        val pcmSha256: String
    )

    /**
     * Mirrors Tag field for field but makes every field nullable, so a partial extract can be
     * held.
     */
    data class TagExtract(
        val tagUuid: String?,
        val stream: String?,
        val t0Sample: Long?,
        val t1Sample: Long?,
        val sampleRate: Int?,
        val bandLoHz: Double?,
        val bandHiHz: Double?,
        val text: String?,
        val createdUtcMs: Long?,
        val pcmSha256: String?
    )

    /**
     * Omitted streamPosUnit and syncAnchors default to "bytes" and an empty list.
     */
    data class TimeInfo(
        val startWallClockUtcMs: Long,
        val stopWallClockUtcMs: Long,
        val startElapsedRealtimeNs: Long,
        val stopElapsedRealtimeNs: Long,
        val gpsToSystemDeltaMs: Long?,
        val clockSamples: List<ClockSample>,
        val streamPosUnit: String = "bytes",
        val syncAnchors: List<SyncAnchor> = emptyList()
    )

    /**
     * Only fileName may be null.
     */
    data class UsSegmentRef(
        val fileName: String?,
        val segmentIndex: Int,
        val provSha256: String
    )
}
