/*
 * Builds and signs the provenance trailer for one finished segment. It gathers an optional salted
 * private-location blob, timing, signing metadata and audio facts into a manifest, serialises it
 * to JSON and signs those bytes. ManifestChunk then packs the manifest, signature, certificate
 * chain and location into the trailer. Role "mic" drops location, clock samples and stall data and
 * instead lists the ultrasonic segments finished so far. Role "ultrasonic" reports its manifest
 * hash back to the owning RecordingSession, which extends the chain.
 */
package com.ixrovik.m500.prov

import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

/**
 * Per-segment provenance builder. Created by [RecordingSession.newSegmentContext]
 * or [RecordingSession.micSegmentContext] when a segment’s capture starts, then
 * asked for a [buildTrailer] when it stops.
 */
class SegmentContext(
    val session: RecordingSession,
    val signer: KeystoreSigner,
    val locationLogger: LocationLogger?,
    val recordingUuid: String,
    val segmentIndex: Int,
    val prevSegmentSha256: String?,
    val prevRecordingSha256: String?,
    val monotonicCounter: Long,
    private val app: ProvenanceJson.App,
    private val device: ProvenanceJson.Device,
    /** Wall-clock (ms) when capture of THIS segment began. */
    val startWallClockUtcMs: Long,
    /** Monotonic ns when capture of THIS segment began. */
    val startElapsedRealtimeNs: Long,
    /** Segment role, e.g. "ultrasonic" or "mic". */
    val role: String = "ultrasonic",
    val sampleRate: Int = 500_000,
    /** closure providing sync anchors collected during capture. */
    val anchorSource: (() -> List<ProvenanceJson.SyncAnchor>)? = null,
    /** closure providing companion-audio metadata (when paired recording). */
    val companionSource: (() -> ProvenanceJson.CompanionAudio?)? = null,
    /** closure providing accumulated write-stall ms. */
    val stallSource: (() -> Int)? = null,
    /** set when [role] is "mic": which microphone produced this segment. */
    val micSourceInfo: ProvenanceJson.MicSource? = null,
) {
    /**
     * Build the [ManifestChunk] trailer for the just-stopped segment.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun buildTrailer(
        pcmBytes: Long,
        pcmSha256: String,
        truncated: Boolean,
        stopWallClockUtcMs: Long,
        stopElapsedRealtimeNs: Long,
        fileName: String? = null,
    ): ByteArray {
        // The key must exist BEFORE sign() below.
        signer.ensureKey()
        // Microphone segments never carry location.
        val isMic = role == "mic"
        // PLOC is built once — the same bytes are hashed and copied into the
        // chunk — with a fresh 32-byte random salt.
        // Statuses with no fixes and no last-known position simply
        // omit the chunk (and plocSha256).
        val snap = if (!isMic) locationLogger?.let {
            // A snapshot that throws is treated as absent, which yields the "no_fix" status below
            // rather than failing the trailer.
            runCatching { it.snapshot() }.getOrNull()
        } else null
        // Because the salt is fresh on every call, the same fixes produce different PLOC bytes,
        // and so a different plocSha256, each time.
        val plocBytes = if (isMic) null else snap?.let { s ->
            if (s.fixes.isNotEmpty() || s.lastKnown != null) {
                ProvenanceJson.writePloc(
                    ProvenanceJson.PrivateLocation(
                        salt = randomSaltHex(),
                        fixes = s.fixes,
                        lastKnown = s.lastKnown,
                        cellTimeUtcMs = s.cellTimeUtcMs,
                    ),
                ).toByteArray(Charsets.UTF_8)
            } else null
        }
        // Status falls back to "permission_denied" when no logger was given and to "no_fix" when
        // the snapshot failed; plocSha256 hashes the exact PLOC bytes passed to the trailer.
        val location = if (isMic) ProvenanceJson.LocationInfo(
            // A mic segment never captures a location, so it says so.
            status = "not_captured",
            commitment = null,
            locationChunk = null,
        ) else ProvenanceJson.LocationInfo(
            status = snap?.status ?: if (locationLogger == null) "permission_denied" else "no_fix",
            commitment = plocBytes?.let { PcmDigest.sha256Hex(it) },
            locationChunk = if (plocBytes != null) "chunk:PLOC" else null,
        )
        // Without a snapshot, and always for mic, a fixed default GnssInfo is written, so this
        // field is never null.
        val gnss = if (isMic) ProvenanceJson.GnssInfo(false, 0, 0, null)
            else snap?.gnss ?: ProvenanceJson.GnssInfo(false, 0, 0, null)
        // gpsToSystemDeltaMs is also null for mic segments, since snap is only taken for the other
        // roles.
        val timeInfo = ProvenanceJson.TimeInfo(
            startWallClockUtcMs = startWallClockUtcMs,
            stopWallClockUtcMs = stopWallClockUtcMs,
            startElapsedRealtimeNs = startElapsedRealtimeNs,
            stopElapsedRealtimeNs = stopElapsedRealtimeNs,
            gpsToSystemDeltaMs = snap?.gpsToSystemDeltaMs,
            clockSamples = if (isMic) emptyList() else snap?.clockSamples ?: emptyList(),
            // The mic role counts frames; every other role counts bytes.
            streamPosUnit = if (isMic) "frames" else "bytes",
            syncAnchors = anchorSource?.invoke() ?: emptyList(),
        )
        // The signature below covers the manifest JSON bytes, and the PLOC blob is bound to it
        // only through the plocSha256 inside those bytes.
        val signing = ProvenanceJson.Signing(
            alg = "SHA256withECDSA",
            curve = "secp256r1",
            keyAlias = signer.keyAlias,
            securityLevel = signer.securityLevel,
            publicKeySha256 = signer.publicKeySha256,
            attestation = "chunk:PCRT",
            attested = signer.attested,
        )
        val companionAudio = companionSource?.invoke()
        // A stall total of zero becomes null, as does every mic segment, so the field is filled
        // only when stalls actually happened.
        val stalls = if (isMic) null else stallSource?.invoke()?.takeIf { it > 0 }

        // This is a copy of the session's list and holds only ultrasonic segments whose trailers
        // were built before this call, so the mic trailer lists every segment only if it is built
        // after the last ultrasonic one.
        val finishedSegs = if (isMic) session.finishedSegments() else emptyList()
        val manifest = ProvenanceJson.Manifest(
            recordingUuid = recordingUuid,
            role = role,
            segmentIndex = segmentIndex,
            prevSegmentSha256 = prevSegmentSha256,
            prevRecordingSha256 = prevRecordingSha256,
            monotonicCounter = monotonicCounter,
            app = app,
            device = device,
            audio = ProvenanceJson.Audio(
                sampleRate = sampleRate,
                bitsPerSample = 16,
                channels = 1,
                pcmBytes = pcmBytes,
                pcmSha256 = pcmSha256,
                truncated = truncated,
                stallEvents = stalls,
            ),
            micSource = micSourceInfo,
            time = timeInfo,
            location = location,
            gnss = gnss,
            companionAudio = companionAudio,
            usSegments = finishedSegs,
            signing = signing,
        )

        // These exact bytes are signed, passed to the trailer and hashed for the chain, so the
        // chain hash matches the signed manifest byte for byte.
        val provBytes = ProvenanceJson.write(manifest)
            .toByteArray(Charsets.UTF_8)
        val signature = signer.sign(provBytes)
        val chainPem = signer.certificateChainPem().toByteArray(Charsets.US_ASCII)
        val trailer = ManifestChunk.buildTrailer(
            provJson = provBytes,
            psig = signature,
            pcrtPem = chainPem,
            plocJson = plocBytes,
            pgnsGz = snap?.gzBytes,
        )
        // Only ultrasonic segments extend the session's chain.
        if (role == "ultrasonic") {
            // Runs only after signing and packing have succeeded; if anything above throws,
            // neither the chain nor the persisted counter advances for this segment.
            session.recordSegmentProvHash(PcmDigest.sha256Hex(provBytes), fileName, segmentIndex)
        }
        return trailer
    }

    /** Fresh 32-byte (256-bit) random PLOC salt, hex-encoded. */
    private fun randomSaltHex(): String {
        val salt = ByteArray(32)
        // A new SecureRandom is created per call, and the 32 bytes are returned as a hex string.
        SecureRandom().nextBytes(salt)
        return PcmDigest.toHex(salt)
    }
}
