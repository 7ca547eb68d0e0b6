/*
 * Holds plain data classes for clip provenance: a nested manifest that ties a clip's audio, recipe
 * and signing data to the parent recording, and a flat extract whose fields are all nullable, so a
 * partly known record can still be built.
 */
package com.ixrovik.m500.prov

/**
 * Only groups the types, with no state or methods, so each nested class is reached by its
 * qualified name.
 */
object ProvenanceJson {

    // The parent recording this audio was extracted from (anchored by hash).
    data class ClipParent(
        val fileName: String,
        val recordingUuid: String?,
        val segmentIndex: Int?,
        val provSha256: String?,  // hash of the parent .m500prov
        val pcmSha256: String?
    )

    // A clip's provenance manifest: the clip audio, its parent, the recipe and the signing data.
    data class ClipManifest(
        val clip: ClipAudio,
        val parent: ClipParent,
        val recipe: ClipRecipe,
        val createdUtcMs: Long,
        val signing: Signing
    )

    // Flat record of a clip extract: the clip's audio facts and the parent it came from.
    data class ClipExtract(
        val clipSampleRate: Int?,
        val clipChannels: Int?,
        val clipPcmBytes: Long?,
        val clipPcmSha256: String?,
        val parentFileName: String?,
        val parentRecordingUuid: String?,
        val parentSegmentIndex: Int?,
        val parentProvSha256: String?,
        val parentPcmSha256: String?,
        val recipeType: String?,
        val createdUtcMs: Long?
    )
}
