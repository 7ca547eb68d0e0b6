/*
 * Holds immutable value types with no behaviour of their own, where the write-side shapes keep
 * most fields non-null and the extract shapes make every field nullable.
 */
package com.ixrovik.m500.prov

class ProvenanceJson {

    /**
     * Only recordingUuid may be null, and revision is an Int here while NoteExtract reads it back
     * as a Long.
     */
    data class Note(
        val recordingUuid: String?,
        val note: String,
        val createdUtcMs: Long,
        val modifiedUtcMs: Long,
        val revision: Int,
        val pcmSha256: String,
        val pcmBytes: Long
    )

    /** Note fields as read back; any of them may be absent. */
    data class NoteExtract(
        val note: String?,
        val recordingUuid: String?,
        val createdUtcMs: Long?,
        val modifiedUtcMs: Long?,
        val revision: Long?,
        val pcmSha256: String?,
        val pcmBytes: Long?
    )

    /**
     * Each coordinate is nullable on its own, so callers must check both before use.
     */
    data class PlocExtract(
        val firstFixLat: Double?,
        val firstFixLon: Double?
    )

    /**
     * The fixes list may be empty, because nothing here requires a first entry.
     */
    data class PrivateLocation(
        val salt: String,
        val fixes: List<Fix>,
        val lastKnown: Fix?,
        val cellTimeUtcMs: Long?
    )

    data class Signing(
        val alg: String,
        val curve: String,
        val keyAlias: String,
        val securityLevel: String,
        val publicKeySha256: String,
        val attestation: String,
        val attested: Boolean
    )

    /**
     * Pairs an elapsedRealtimeNs reading with a streamPos value.
     */
    data class SyncAnchor(
        val elapsedRealtimeNs: Long,
        val streamPos: Long
    )

    /**
     * The anchors list may be empty even when the start time is set.
     */
    data class SyncMeta(
        val startElapsedRealtimeNs: Long?,
        val streamPosUnit: String?,
        val anchors: List<SyncAnchor>
    )

}
