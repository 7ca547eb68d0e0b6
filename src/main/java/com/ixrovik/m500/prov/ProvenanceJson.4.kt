/*
 * Declares plain value holders nested in an otherwise empty class: one position fix, a set of
 * optional values for a recording, and a GNSS recording summary.
 */
package com.ixrovik.m500.prov

class ProvenanceJson {

    /**
     * Holds one position fix with two timestamps, a realtime nanosecond count and UTC
     * milliseconds; the optional measurements are nullable, but the satellite count is always
     * required.
     */
    data class Fix(
        val tRealtimeNs: Long,
        val utcMs: Long,
        val lat: Double,
        val lon: Double,
        val altMslM: Double?,
        val hAccM: Double?,
        val vAccM: Double?,
        val speedMps: Double?,
        val bearingDeg: Double?,
        val satUsed: Int,
    )

    /**
     * Every field is nullable, so a partial record can still be built; only stallEvents has a
     * default, so callers must pass all the others.
     */
    data class Extracted(
        val recordingUuid: String?,
        val role: String?,
        val pcmSha256: String?,
        val startWallClockUtcMs: Long?,
        val pcmBytes: Long?,
        val gnssUncompressedSha256: String?,
        val locationStatus: String?,
        val firstFixLat: Double?,
        val firstFixLon: Double?,
        val commitment: String?,
        val segmentIndex: Long?,
        val monotonicCounter: Long?,
        val prevSegmentSha256: String?,
        val publicKeySha256: String?,
        val attested: Boolean?,
        // Stall event count; null when not given.
        val stallEvents: Int? = null,
    )

    /** Summary of the GNSS recording. */
    data class GnssInfo(
        val rawSupported: Boolean,
        val epochs: Int,
        val nmeaSentences: Int,
        val log: GnssLog?,
        // Navigation message count; 0 when not given.
        val navMessages: Int = 0,
    )

}
