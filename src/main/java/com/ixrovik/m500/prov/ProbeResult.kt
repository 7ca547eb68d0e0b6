/*
 * Holds one immutable summary of a PCM recording: its data size, duration and sample rate, plus
 * optional provenance details such as manifest text, signature and certificate flags, location
 * fix, note, companion recording and tags.
 */
package com.ixrovik.m500.prov

/**
 * Only the first ten parameters are required; every later one defaults to null, false or an empty
 * list, so callers may omit them. As a data class, equality and copy() cover every field, tags
 * included.
 */
data class ProbeResult(
    val dataBytes: Long,
    val durationMs: Long,
    val sampleRate: Int,
    val manifestJson: String?,
    val hasSignature: Boolean,
    val hasCertChain: Boolean,
    val hasGnssLog: Boolean,
    val gpsStatus: String?,
    val firstFixLat: Double?,
    val firstFixLon: Double?,
    val pcmSha256: String? = null,
    // Absolute UTC start time (epoch ms), or null if absent.
    val startWallClockUtcMs: Long? = null,
    val hasPloc: Boolean = false,
    val locationWithheld: Boolean = false,
    val noteText: String? = null,
    val noteModifiedUtcMs: Long? = null,
    val noteSigned: Boolean = false,
    // Recorder role, or null when the file carries none.
    val role: String? = null,
    // Name of the companion recording, or null when absent.
    val companionFileName: String? = null,
    // The companion recording's sha256, hex-encoded, or null when absent.
    val companionPcmSha256: String? = null,
    val companionStatus: String? = null,
    // Tags in file order. Empty when the clip has none.
    val tags: List<TagInfo> = emptyList(),
    val hasClipManifest: Boolean = false,
)
