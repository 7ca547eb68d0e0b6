/*
 * Plain data classes for a provenance record: device identity, a clock sample, companion audio
 * entries and a clip rendering recipe; they hold values only, with no behaviour or validation.
 */
package com.ixrovik.m500.prov

/** Provenance record schema types. */
object ProvenanceJson {

    data class Device(
        val manufacturer: String,
        val model: String,
        val buildFingerprint: String,
        val androidSdk: Int,
    )

    /**
     * Holds three readings from separate clocks side by side, so that one timebase can be related
     * to the others.
     */
    data class ClockSample(
        val elapsedRealtimeNs: Long,
        val gpsUtcMs: Long,
        val systemUtcMs: Long,
    )

    /**
     * Every field is required except pcmSha256, which may be null.
     */
    data class CompanionAudio(
        val fileName: String,
        val role: String,
        val sampleRate: Int,
        val pcmSha256: String?,
        val status: String,
    )

    /**
     * Has the same fields as CompanionAudio, but every one is nullable, so a partly filled entry
     * can still be represented.
     */
    data class CompanionExtract(
        val fileName: String?,
        val role: String?,
        val sampleRate: Int?,
        val pcmSha256: String?,
        val status: String?,
    )

    /** Recipe describing how a clip is rendered from a source selection. */
    data class ClipRecipe(
        val type: String,
        val selUsStart: Long,
        val selUsEnd: Long,
        val selSrcStart: Long,
        val selSrcEnd: Long,
        val srcStream: String,
        val divisor: Int,
        val mode: String,
        val heterodyneHz: Double,
        val gainDb: Double,
        val normalize: Boolean,
        val bandUsLoHz: Double?,
        val bandUsHiHz: Double?,
        val bandMicLoHz: Double?,
        val bandMicHiHz: Double?,
        val micOffsetFrames: Double,
        val outputRate: Int,
        val outputChannels: Int,
    )

}
