/*
 * Reads an audio file through a ContentResolver and works with its RIFF-style provenance chunks,
 * either summarizing them for display (probe) or turning them into a list of VerifyCheck results
 * (verify). For a WAV file the chunks come from its RIFF structure; for a FLAC file they come from
 * RIFF chunks embedded in its metadata. Both paths first build a Riff.Layout and then read every
 * chunk payload by offset, through readAt/readBytes over one FileChannel. verify hashes the audio
 * window once and reuses that digest for the manifest, note, clip and tag bindings, and the first
 * PCRT certificate supplies the key for every signature check. The result passes only when every
 * collected check passes.
 */
package com.ixrovik.m500.prov

import android.content.ContentResolver
import android.net.Uri
import com.ixrovik.m500.player.FlacMeta
import com.ixrovik.m500.riff.Riff
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import java.util.zip.GZIPInputStream
import kotlin.math.max
import kotlin.math.min

/** Verifies a recording's provenance chunks. Pure Android + java.security. */
object ProvenanceVerifier {

    /**
     * Known Google/Android hardware-attestation root public-key SHA-256
     * fingerprints (lowercase hex).
     */
    private val GOOGLE_ROOT_PUBKEY_SHA256 = setOf(
        "feb2ea7551ee316ed4bb443c8293b884dbfdea40b603ee3e4f4a897e4580fbae",
        "3eef19abd54f95a51626b2e9d14eb11497f948570aa1d83cc7026394febec8d2"
    )

    /**
     * Gathers display fields without checking any signature or hash. Any exception anywhere
     * (unopenable URI, unparsable layout, malformed JSON) is caught by runCatching and replaced by
     * the empty fallback result at the end.
     */
    fun probe(resolver: ContentResolver, uri: Uri): ProbeResult {
        return runCatching {
            // openFileDescriptor can return null; the !! turns that into an exception, which
            // runCatching catches, so the fallback result is returned instead of a crash.
            resolver.openFileDescriptor(uri, "r")!!.use { pfd ->
                FileInputStream(pfd.fileDescriptor).channel.use { ch ->
                    val head = readBytes(ch, 0, 4)
                    // The first four bytes choose the parser; both branches yield a Riff.Layout,
                    // so everything below is format-independent.
                    val layout: Riff.Layout = if (FlacMeta.isFlac(head)) {
                        // Note that for FLAC the data size is decoded PCM size while dataOffset
                        // points at compressed frames, so here the pair only feeds the duration.
                        flacRiffLayout(ch)   // synthesize a Riff.Layout-equivalent: dataOffset/dataSize = audio frames, fmt from meta
                    } else {
                        // Riff.parse gets the file size and a positional reader, so it can read
                        // chunk headers at any offset without moving a stream position.
                        Riff.parse(ch.size()) { pos, len -> readAt(ch, pos, len) }
                    }
                    val provChunk = layout.chunk("PROV")
                    // The PROV payload is decoded as UTF-8 text; when the chunk is absent, prov
                    // and every value extracted from it stay null.
                    val prov = provChunk?.let {
                        String(readBytes(ch, it.payloadOffset, it.payloadSize.toInt()), Charsets.UTF_8)
                    }
                    val ex = prov?.let { ProvenanceJson.extract(it) }

                    // Floors bytes per sample at 1 so a zero width does not zero out the byte
                    // rate. pcmBytes is bytes per second: 48000 Hz × 2 channels × 3 bytes =
                    // 288000, so a 2,880,000-byte data chunk gives (2,880,000 × 1000) / 288000 =
                    // 10,000 ms.
                    val bps = max(1, layout.bytesPerSample)
                    val pcmBytes = layout.sampleRate.toLong() * layout.channels * bps
                    // A zero sample rate or channel count makes pcmBytes 0, and the guard then
                    // reports 0 ms instead of dividing by zero.
                    val durMs = if (pcmBytes > 0) {
                        (layout.dataSizeBytes * 1000) / pcmBytes
                    } else 0L

                    val plocChunk = layout.chunk("PLOC")
                    // A signed location commitment without its PLOC payload means the location was withheld.
                    val locationWithheld = ex?.commitment != null && plocChunk == null
                    // Coordinates parsed from PLOC take precedence over any in PROV through the ?:
                    // fallbacks in the result below.
                    val plocExtracted = plocChunk?.let {
                        val text = String(readBytes(ch, it.payloadOffset, it.payloadSize.toInt()), Charsets.UTF_8)
                        ProvenanceJson.extractPloc(text)
                    }

                    // The note text is only parsed for display here; its signature is not checked.
                    val note = layout.chunk("PNOT")?.let { noteChunk ->
                        val noteText = String(readBytes(ch, noteChunk.payloadOffset, noteChunk.payloadSize.toInt()), Charsets.UTF_8)
                        ProvenanceJson.extractNote(noteText)
                    }

                    // Companion details are read from the same PROV text as the main manifest.
                    val usEx = prov?.let { ProvenanceJson.extractCompanion(it) }

                    // Each tag's JSON is converted separately; a tag missing a required field, or
                    // one whose parsing throws, is dropped, so this list can be shorter than the
                    // number of PTAG chunks.
                    val parsedTags = TagChunk.parseTags(layout) { pos, len -> readAt(ch, pos, len) }
                    val tags = parsedTags.mapNotNull { parsed ->
                        runCatching { tagInfoOf(parsed.json) }.getOrNull()
                    }

                    // Arguments are positional and must stay in the ProbeResult constructor's
                    // order. A withheld location overrides whatever locationStatus PROV carries.
                    ProbeResult(
                        layout.dataSizeBytes,
                        durMs,
                        layout.sampleRate,
                        prov,
                        layout.chunk("PSIG") != null,
                        layout.chunk("PCRT") != null,
                        layout.chunk("PGNS") != null,
                        if (locationWithheld) "withheld" else ex?.locationStatus,
                        plocExtracted?.firstFixLat ?: ex?.firstFixLat,
                        plocExtracted?.firstFixLon ?: ex?.firstFixLon,
                        ex?.pcmSha256,
                        ex?.startWallClockUtcMs,
                        plocChunk != null,
                        locationWithheld,
                        note?.note,
                        note?.modifiedUtcMs,
                        layout.chunk("PNSG") != null,
                        ex?.role,
                        usEx?.fileName,
                        usEx?.pcmSha256,
                        usEx?.status,
                        tags,
                        layout.chunk("PCLP") != null,
                    )
                }
            }
        }.getOrElse {
            // Fallback for any failure above: zero sizes, no PROV, no signature flags and no
            // location; only the first ten constructor arguments are passed.
            ProbeResult(0, 0, 0, null, false, false, false, null, null, null)
        }
    }

    /** Builds a [TagInfo] from a tag's JSON; null when a required field is missing. */
    private fun tagInfoOf(json: String): TagInfo? {
        // The tag UUID, stream and both sample bounds are required; when any is missing the tag
        // yields null and probe leaves it out.
        val tagEx = ProvenanceJson.extractTag(json)
        val uuid = tagEx.tagUuid ?: return null
        val stream = tagEx.stream ?: return null
        val t0 = tagEx.t0Sample ?: return null
        val t1 = tagEx.t1Sample ?: return null
        // Optional fields get defaults: sample rate 0, empty text and creation time 0; the band
        // limits stay nullable.
        return TagInfo(
            uuid,
            stream,
            t0,
            t1,
            tagEx.sampleRate ?: 0,
            tagEx.bandLoHz,
            tagEx.bandHiHz,
            tagEx.text ?: "",
            tagEx.createdUtcMs ?: 0L
        )
    }

    /** Technically transparent: verifies locally, uploads nothing. */
    fun verify(
        resolver: ContentResolver,
        uri: Uri,
        onProgress: (Float) -> Unit = {},
        companionUri: Uri? = null,
        parentUri: Uri? = null,
    ): VerifyResult {
        // An exception from openFileDescriptor and a null descriptor both become a single failing
        // "File" check.
        val pfd = runCatching { resolver.openFileDescriptor(uri, "r") }.getOrNull()
            ?: return VerifyResult(false, listOf(VerifyCheck("File", false, "could not open file")))
        pfd.use {
            // The channel is closed by use before the descriptor, and every return inside these
            // blocks passes through both closes.
            FileInputStream(it.fileDescriptor).channel.use { ch ->
                val isFlac = runCatching { FlacMeta.isFlac(readBytes(ch, 0, 4)) }.getOrDefault(false)
                // FLAC files take a separate path; companionUri is not passed along, so FLAC files
                // get no companion checks.
                if (isFlac) return verifyFlac(resolver, ch, onProgress, parentUri)
                // A layout that cannot be parsed yields a single failing "Parse" check rather than
                // an exception.
                val layout = runCatching { Riff.parse(ch.size()) { pos, len -> readAt(ch, pos, len) } }
                    .getOrNull()
                    ?: return VerifyResult(false, listOf(VerifyCheck("Parse", false, "not a readable WAV")))

                val provChunk = layout.chunk("PROV")
                val pnotChunk = layout.chunk("PNOT")
                val pclpChunk = layout.chunk("PCLP")
                // Tags are found by scanning all trailer chunks for a PTAG id.
                val hasTags = layout.trailerChunks.any { it.id == "PTAG" }
                // With none of PROV, PNOT, PCLP or PTAG there is nothing to verify: the result has
                // no checks, passed false and the third argument true.
                if (provChunk == null && pnotChunk == null && pclpChunk == null && !hasTags)
                    return VerifyResult(false, emptyList(), true)

                val checks = ArrayList<VerifyCheck>()
                // The audio is hashed once, even without PROV, because the same digest is reused
                // for the note, clip and tag bindings below.
                val pcm = computePcmHash(ch, layout, onProgress)

                val pcrtChunk = layout.chunk("PCRT")
                // A missing or unparsable PCRT chunk yields an empty list; the signature checks
                // then fail, while checkChain falls back to its unattested-key case.
                val certs = pcrtChunk?.let {
                    runCatching { parseCerts(readBytes(ch, it.payloadOffset, it.payloadSize.toInt())) }.getOrNull()
                } ?: emptyList()

                // These stay null without PROV: provSha256 feeds the reverse companion check, ex
                // the session and continuity checks, and comp gates the whole companion block.
                var provSha256: String? = null
                var ex: ProvenanceJson.Extracted? = null
                var comp: ProvenanceJson.CompanionExtract? = null
                if (provChunk != null) {
                    val provBytes = readBytes(ch, provChunk.payloadOffset, provChunk.payloadSize.toInt())
                    val provJson = String(provBytes, Charsets.UTF_8)
                    // Hashes the exact payload bytes, not re-encoded text, so the digest is
                    // byte-for-byte what another manifest would have to list.
                    provSha256 = PcmDigest.sha256Hex(provBytes)
                    ex = ProvenanceJson.extract(provJson)
                    comp = ProvenanceJson.extractCompanion(provJson)

                    // Compares the streamed audio digest with the manifest's pcmSha256; a short
                    // read fails even when the partial hash happens to match.
                    checks += pcmIntegrityCheck(pcm, ex.pcmSha256)

                    // This check always passes and only reports; a null or zero stall count adds
                    // nothing.
                    ex.stallEvents?.let { n ->
                        if (n > 0) checks += VerifyCheck(
                            "USB stalls", passed = true,
                            detail = "$n stall recovery(ies) during capture — audio has gap(s) at the stall points")
                    }

                    val psigChunk = layout.chunk("PSIG")
                    val psig = psigChunk?.let { readBytes(ch, it.payloadOffset, it.payloadSize.toInt()) }
                    // The signature is checked over the raw PROV bytes; checkChain returns one or
                    // two checks, and += adds all of them.
                    checks += checkSignature(provBytes, psig, certs, ex)
                    checks += checkChain(certs, ex)

                    // The GNSS log is only checked when PGNS is present; absence adds no check and
                    // does not fail the result.
                    layout.chunk("PGNS")?.let { gnssChunk ->
                        val gnsBytes = readBytes(ch, gnssChunk.payloadOffset, gnssChunk.payloadSize.toInt())
                        checks += checkGnss(gnsBytes, ex)
                    }
                    // Runs only when PROV carries a commitment. If PLOC is present, its payload
                    // SHA-256 must equal the commitment hex, ignoring case. If PLOC is absent, the
                    // ?: branch records a passing "withheld" check. The let returns Unit, not
                    // null, when PLOC exists, so the ?: branch fires only when the chunk is
                    // missing.
                    ex.commitment?.let { commitHex ->
                        layout.chunk("PLOC")?.let { ploc ->
                            val plocBytes = readBytes(ch, ploc.payloadOffset, ploc.payloadSize.toInt())
                            val matches = PcmDigest.sha256Hex(plocBytes).equals(commitHex, ignoreCase = true)
                            checks += VerifyCheck("Location commitment", matches,
                                if (matches) "PLOC payload SHA-256 matches the signed commitment"
                                else "PLOC payload does not match the signed commitment — location altered")
                        } ?: checks.add(VerifyCheck("Location", true, "withheld (commitment intact)"))
                    }
                }

                // The note's signature and its binding to the audio are separate checks, so an
                // unsigned note can still report a correct binding.
                if (pnotChunk != null) {
                    val noteBytes = readBytes(ch, pnotChunk.payloadOffset, pnotChunk.payloadSize.toInt())
                    val nsigChunk = layout.chunk("PNSG")
                    val nsig = nsigChunk?.let { readBytes(ch, it.payloadOffset, it.payloadSize.toInt()) }
                    checks += checkNoteSignature(noteBytes, nsig, certs)

                    val note = ProvenanceJson.extractNote(String(noteBytes, Charsets.UTF_8))
                    // A note without pcmSha256 fails the binding; otherwise it must equal this
                    // file's audio digest, ignoring case.
                    val noteBoundOk = note.pcmSha256 != null && note.pcmSha256.equals(pcm.hex, ignoreCase = true)
                    checks += VerifyCheck(
                        "Note-audio binding", noteBoundOk,
                        if (noteBoundOk) "note is bound to this recording's PCM hash"
                        else "note pcmSha256 does not match the audio — note or audio altered",
                    )
                }

                // Runs only when PROV was present and a companion section was extracted from it.
                comp?.let { usEx ->
                    // Resolve the companion file's own PROV once: its recordingUuid feeds the session
                    // check, its segment list the reverse binding check.
                    val usProvJson = companionUri?.let { readCompanionProv(resolver, it) }
                    val usRecordingUuid = usProvJson?.let { ProvenanceJson.extract(it).recordingUuid }

                    // Adds nothing when the companion recordingUuid is unknown, for example when
                    // no companion URI was supplied.
                    companionSessionCheck(usEx, ex?.recordingUuid, usRecordingUuid)?.let { checks += it }

                    // For a complete companion, its audio is hashed only when both an expected
                    // hash and a URI exist. hashCompanion returns null on any failure or short
                    // read, and companionBindingCheck then reports "not present" as a pass.
                    if (usEx.status == "complete") {
                        val usHash = if (usEx.pcmSha256 != null && companionUri != null) {
                            hashCompanion(resolver, companionUri, onProgress)
                        } else null
                        companionBindingCheck(usEx, companionUri != null, usHash)?.let { checks += it }
                    } else if (usProvJson != null) {
                        // Reverse manifest cross-check against the segments listed in the mic file's PROV.
                        companionReverseBindingCheck(
                            usEx,
                            thisProvSha256 = provSha256 ?: "",
                            micSegments = ProvenanceJson.extractUsSegments(usProvJson),
                        )?.let { checks += it }
                    } else {
                        // Without the companion's PROV, the reverse check is impossible;
                        // companionBindingCheck is still run with a null hash so the companion
                        // status is reported.
                        companionBindingCheck(usEx, companionUri != null, null)?.let { checks += it }
                    }
                }

                // The continuity check needs manifest fields, so it runs only when PROV was
                // parsed.
                ex?.let { checks += checkContinuitySelf(it) }

                // A clip is checked three ways: signature over the manifest, binding to this
                // audio, and binding to its parent recording.
                if (pclpChunk != null) {
                    val clipBytes = readBytes(ch, pclpChunk.payloadOffset, pclpChunk.payloadSize.toInt())
                    val clipEx = ProvenanceJson.extractClip(String(clipBytes, Charsets.UTF_8))

                    val pcsgChunk = layout.chunk("PCSG")
                    val pcsg = pcsgChunk?.let { readBytes(ch, it.payloadOffset, it.payloadSize.toInt()) }
                    // The first certificate's key verifies the clip; with no certificates the key
                    // is null and the check fails.
                    checks += clipSignatureCheck(clipBytes, pcsg, certs.firstOrNull()?.publicKey)

                    // The clip binding counts only when the whole audio window was read.
                    checks += clipAudioBindingCheck(
                        expected = clipEx.clipPcmSha256,
                        actualHex = pcm.hex,
                        readComplete = pcm.done >= pcm.total,
                    )

                    // Null when no parent URI is given, or when the parent cannot be read or is
                    // read short; all three cases become "parent not present" below.
                    val parentFacts = parentUri?.let { readParentFacts(resolver, it, onProgress) }
                    checks += parentBindingCheck(
                        expectedProvSha256 = clipEx.parentProvSha256,
                        expectedPcmSha256 = clipEx.parentPcmSha256,
                        parentPresent = parentFacts != null,
                        actualProvSha256 = parentFacts?.provSha256,
                        actualPcmSha256 = parentFacts?.pcmSha256,
                    )
                }

                // Tags are parsed here, separately from the PTAG presence test above; the tag
                // check adds nothing when the list is empty.
                val parsedTags = TagChunk.parseTags(layout) { pos, len -> readAt(ch, pos, len) }
                tagSignaturesCheck(parsedTags, certs.firstOrNull()?.publicKey, pcm.hex)?.let { checks += it }

                // Hashing caps progress at 0.99, so 1 is reported only once every check has been
                // collected.
                onProgress(1f)
                // passed requires every check to pass; all on an empty list is true.
                return VerifyResult(checks.all { it.passed }, checks)
            }
        }
    }

    /**
     * done below total marks a short read; hex then covers only the bytes actually read.
     */
    private class PcmHash(val hex: String, val done: Long, val total: Long)

    /** Streams dataOffset..+dataSizeBytes from a FileChannel into SHA-256 (stops early on a short read). */
    private fun computePcmHash(
        ch: FileChannel,
        layout: Riff.Layout,
        onProgress: (Float) -> Unit,
    ): PcmHash {
        /**
         * Reads the data window in 2 MiB positional reads, which never move the channel's own
         * position. For a 5 MiB window the reads are 2, 2 and 1 MiB, with progress 0.4, 0.8 and
         * then 1.0 capped to 0.99. A zero-size window skips the loop and counts as complete.
         */
        val digest = MessageDigest.getInstance("SHA-256")
        val total = layout.dataSizeBytes
        var done = 0L
        var pos = layout.dataOffset
        val buf = ByteBuffer.allocate(2 * 1024 * 1024)
        while (done < total) {
            buf.clear()
            // Limits each read to what remains, so bytes past the data window are never hashed.
            val want = min(buf.capacity().toLong(), total - done).toInt()
            buf.limit(want)
            val n = ch.read(buf, pos)
            // End of file or a zero-byte read stops hashing and leaves done below total, which the
            // callers treat as a short read.
            if (n <= 0) break
            buf.flip()
            digest.update(buf)
            pos += n
            done += n
            // total is above zero whenever the loop runs, so this division is always defined.
            onProgress((done.toFloat() / total).coerceIn(0f, 0.99f))
        }
        return PcmHash(PcmDigest.toHex(digest.digest()), done, total)
    }

    /**
     * provSha256 is null when the parent has no PROV chunk; pcmSha256 is always a complete-read
     * digest.
     */
    private class ParentFacts(val provSha256: String?, val pcmSha256: String)

    /**
     * Returns the companion's audio digest only for a complete read; any exception, including a
     * null descriptor or a parse failure, gives null.
     */
    private fun hashCompanion(resolver: ContentResolver, uri: Uri, onProgress: (Float) -> Unit): String? {
        return runCatching {
            resolver.openFileDescriptor(uri, "r")!!.use { pfd ->
                FileInputStream(pfd.fileDescriptor).channel.use { ch ->
                    val layout = Riff.parse(ch.size()) { pos, len -> readAt(ch, pos, len) }
                    val pcm = computePcmHash(ch, layout, onProgress)
                    if (pcm.done >= pcm.total) pcm.hex else null
                }
            }
        }.getOrNull()
    }

    /** Returns a companion binding check; null only when there is no companion. */
    fun companionBindingCheck(
        comp: ProvenanceJson.CompanionExtract?,
        companionPresent: Boolean,
        actualHash: String?,
    ): VerifyCheck? {
        // Of all the branches, only a present companion whose hash differs from the expected one
        // fails; the others pass and explain why nothing was checked.
        comp ?: return null
        val expected = comp.pcmSha256
        return if (comp.status == "complete" && expected != null) {
            // A missing file and an unhashable file, for example a short read, are both reported
            // as "not present".
            if (!companionPresent || actualHash == null) {
                VerifyCheck("Companion binding", passed = true,
                    detail = "mic file not present — binding not checked")
            } else {
                val ok = actualHash.equals(expected, ignoreCase = true)
                VerifyCheck("Companion binding", ok,
                    if (ok) "mic audio hash matches" else "mic audio hash mismatch")
            }
        } else {
            // For a null status the message reads "mic status unknown — binding not checked"; any
            // other status value is placed into the message as-is.
            val msg = when (comp.status) {
                "recording" -> "mic still recording at segment split"
                "unavailable" -> "mic unavailable during recording"
                else -> "mic ${comp.status ?: "status unknown"} — binding not checked"
            }
            VerifyCheck("Companion binding", passed = true, detail = msg)
        }
    }

    /**
     * Cross-file session-binding check: a companion file whose own recordingUuid doesn't match this
     * recording's recordingUuid (or this recording has none) is a broken pair. Returns null when
     * there's no companion or no companion recordingUuid to cross-check.
     */
    fun companionSessionCheck(
        comp: ProvenanceJson.CompanionExtract?,
        thisRecordingUuid: String?,
        companionRecordingUuid: String?,
    ): VerifyCheck? {
        // Null when there is no companion or its recordingUuid is unknown. When the companion's
        // UUID is known, a missing UUID in this recording counts as a mismatch.
        comp ?: return null
        val companionUuid = companionRecordingUuid ?: return null
        val ok = thisRecordingUuid != null && thisRecordingUuid == companionUuid
        return VerifyCheck(
            "Companion session", ok,
            if (ok) "mic file belongs to this recording (recordingUuid matches)"
            else "mic file belongs to a different recording",
        )
    }

    /**
     * Reverse cross-check for incomplete companions: looks for this segment's own provSha256 among
     * the segments listed in the mic manifest. Always passes; the detail reports what was found.
     * Returns null for complete companions (the SHA-256 binding check handles those).
     */
    fun companionReverseBindingCheck(
        comp: ProvenanceJson.CompanionExtract?,
        thisProvSha256: String,
        micSegments: List<ProvenanceJson.UsSegmentRef>,
    ): VerifyCheck? {
        // A complete companion returns null here, because verify handles it through the hash
        // comparison instead.
        comp ?: return null
        if (comp.status == "complete") return null
        // The first manifest entry whose provSha256 matches, ignoring case, supplies the segment
        // index shown in the detail.
        val match = micSegments.firstOrNull {
            it.provSha256.equals(thisProvSha256, ignoreCase = true)
        }
        // All three outcomes pass; they differ only in the detail text.
        return if (match != null) {
            VerifyCheck("Companion binding", passed = true,
                detail = "bound via mic manifest (segment ${match.segmentIndex})")
        } else if (micSegments.isEmpty()) {
            VerifyCheck("Companion binding", passed = true,
                detail = "mic manifest lists no witnessed segments — binding not checked")
        } else {
            VerifyCheck("Companion binding", passed = true,
                detail = "this segment not listed in the mic manifest — binding not checked")
        }
    }

    /**
     * Returns the companion's PROV text, or null when the file cannot be opened or parsed or has
     * no PROV chunk.
     */
    private fun readCompanionProv(resolver: ContentResolver, uri: Uri): String? {
        return runCatching {
            resolver.openFileDescriptor(uri, "r")!!.use { pfd ->
                FileInputStream(pfd.fileDescriptor).channel.use { ch ->
                    val layout = Riff.parse(ch.size()) { pos, len -> readAt(ch, pos, len) }
                    layout.chunk("PROV")?.let { String(readBytes(ch, it.payloadOffset, it.payloadSize.toInt()), Charsets.UTF_8) }
                }
            }
        }.getOrNull()
    }

    /**
     * Checks are ordered: a missing PCSG chunk is reported before a missing key.
     */
    fun clipSignatureCheck(pclpBytes: ByteArray, pcsg: ByteArray?, leafKey: PublicKey?): VerifyCheck {
        pcsg ?: return VerifyCheck("Clip signature", false, "no PCSG chunk")
        leafKey ?: return VerifyCheck("Clip signature", false, "no certificate to verify the clip manifest with")
        // Verification errors such as a malformed signature encoding or an unsuitable key type
        // become false instead of propagating.
        val ok = runCatching {
            Signature.getInstance("SHA256withECDSA").apply {
                initVerify(leafKey)
                update(pclpBytes)
            }.verify(pcsg)
        }.getOrDefault(false)
        return VerifyCheck("Clip signature", ok,
            if (ok) "valid P-256 signature over the exact PCLP payload"
            else "clip signature does not verify over the clip manifest bytes")
    }

    fun clipAudioBindingCheck(
        expected: String?,
        actualHex: String,
        readComplete: Boolean,
    ): VerifyCheck {
        // Passing needs an expected hash, a complete read and a case-insensitive match.
        val ok = expected != null && readComplete &&
                actualHex.equals(expected, ignoreCase = true)
        // A missing expected hash is reported before a short read, and a short read before a
        // mismatch.
        val detail = when {
            expected == null -> "clip manifest has no clip pcmSha256"
            !readComplete -> "read short; hash mismatch"
            ok -> "clip PCM hash matches the signed clip manifest"
            else -> "clip PCM hash mismatch — clip audio altered"
        }
        return VerifyCheck("Clip-audio binding", ok, detail)
    }

    fun parentBindingCheck(
        expectedProvSha256: String?,
        expectedPcmSha256: String?,
        parentPresent: Boolean,
        actualProvSha256: String?,
        actualPcmSha256: String?,
    ): VerifyCheck {
        // A manifest with neither parent hash passes without reading the parent.
        if (expectedProvSha256 == null && expectedPcmSha256 == null) {
            return VerifyCheck("Parent binding", passed = true,
                detail = "clip manifest carries no parent hashes (v0.1 parent) — binding not checked")
        }
        // An absent or unreadable parent passes, since nothing can be compared.
        if (!parentPresent) {
            return VerifyCheck("Parent binding", passed = true,
                detail = "parent not present — binding not checked")
        }
        // Each half passes when its expected hash is absent. An expected hash with no actual value
        // fails: an expected PROV hash against a parent that has no PROV gives provOk false and
        // the PROV mismatch detail.
        val provOk = expectedProvSha256 == null ||
                actualProvSha256?.equals(expectedProvSha256, ignoreCase = true) == true
        val pcmOk = expectedPcmSha256 == null ||
                actualPcmSha256?.equals(expectedPcmSha256, ignoreCase = true) == true
        // A PROV mismatch is reported ahead of a PCM mismatch when both fail.
        val detail = when {
            !provOk -> "parent PROV hash mismatch — not the recorded parent manifest"
            !pcmOk -> "parent PCM hash mismatch — parent audio altered"
            else -> "parent PROV and PCM hashes match the signed clip manifest"
        }
        return VerifyCheck("Parent binding", provOk && pcmOk, detail)
    }

    /**
     * Verifies each PTAG's adjacent PTSG signature with the leaf key and requires a pcmSha256 in
     * every tag. When [filePcmSha256] is given, each tag's pcmSha256 must match it; when null
     * (FLAC), the audio binding is reported as not re-checkable in-app. Null when there are no tags.
     */
    fun tagSignaturesCheck(
        tags: List<TagChunk.ParsedTag>,
        leafKey: PublicKey?,
        filePcmSha256: String?,
    ): VerifyCheck? {
        // Tags are checked in order, and the first failing tag decides the result; its label
        // counts from 1, e.g. "tag 2 of 3".
        if (tags.isEmpty()) return null
        for ((i, tag) in tags.withIndex()) {
            val label = "tag ${i + 1} of ${tags.size}"
            val ptsg = tag.ptsgBytes
                ?: return VerifyCheck("Tag signatures", false, "$label: no adjacent PTSG signature chunk")
            // The key is tested inside the loop, so a missing key is reported against the first
            // tag.
            leafKey
                ?: return VerifyCheck("Tag signatures", false, "$label: no certificate to verify the tag with")
            // Verification errors become false, so a malformed signature is reported as not
            // verifying.
            val sigOk = runCatching {
                Signature.getInstance("SHA256withECDSA").apply {
                    initVerify(leafKey)
                    update(tag.payloadBytes)
                }.verify(ptsg)
            }.getOrDefault(false)
            if (!sigOk) return VerifyCheck("Tag signatures", false,
                "$label: signature does not verify over the tag bytes")

            // The hash requirements are checked only after the tag's signature has verified.
            val tagEx = ProvenanceJson.extractTag(tag.json)
            val tagHash = tagEx.pcmSha256
                ?: return VerifyCheck("Tag signatures", false, "$label: tag has no pcmSha256")
            // With a null file digest (the FLAC path) the tag hash is only required to exist, not
            // compared.
            if (filePcmSha256 != null && !tagHash.equals(filePcmSha256, ignoreCase = true)) {
                return VerifyCheck("Tag signatures", false,
                    "$label: pcmSha256 does not match the audio — tag or audio altered")
            }
        }
        // Reached only when every tag passed; the detail differs by whether the audio binding was
        // compared.
        return VerifyCheck("Tag signatures", true,
            if (filePcmSha256 != null)
                "${tags.size} tag(s): signatures valid over the exact PTAG bytes, bound to this audio"
            else
                "${tags.size} tag(s): signatures valid over the exact PTAG bytes; stored audio hash — not re-checkable in-app (decode on desktop)")
    }

    /** Hashes the parent's PCM and PROV payload; null when it can't be read or the PCM read is short. */
    private fun readParentFacts(resolver: ContentResolver, uri: Uri, onProgress: (Float) -> Unit): ParentFacts? {
        // Any exception, including a null descriptor or a parse failure, yields null.
        return runCatching {
            resolver.openFileDescriptor(uri, "r")!!.use { pfd ->
                FileInputStream(pfd.fileDescriptor).channel.use { ch ->
                    val layout = Riff.parse(ch.size()) { pos, len -> readAt(ch, pos, len) }
                    val pcm = computePcmHash(ch, layout, onProgress)
                    // A short read yields null, so verify treats an incomplete parent as absent
                    // rather than as a mismatch.
                    if (pcm.done < pcm.total) {
                        null
                    } else {
                        val provSha256 = layout.chunk("PROV")?.let {
                            PcmDigest.sha256Hex(readBytes(ch, it.payloadOffset, it.payloadSize.toInt()))
                        }
                        ParentFacts(provSha256, pcm.hex)
                    }
                }
            }
        }.getOrNull()
    }

    /** Builds a Riff.Layout for a FLAC file: the audio window starts at the first frame and its size
     *  is derived from STREAMINFO; the embedded RIFF chunks become the trailer chunks. */
    private fun flacRiffLayout(ch: FileChannel): Riff.Layout {
        // Chunk offsets in the result are positions in the FLAC file itself, so readAt reads them
        // exactly as it reads WAV chunks.
        val meta = FlacMeta.parse(ch.size()) { pos, len -> readAt(ch, pos, len) }
        val si = meta.streamInfo
        // Rounds bit depth up to whole bytes: 16 bits give 2 bytes, 20 or 24 bits give 3; the
        // floor is 1.
        val bytesPerSample = max((si.bitsPerSample + 7) / 8, 1)
        val dataOffset = meta.firstFrameOffset
        // Decoded PCM size: samples x channels x whole bytes per sample.
        val dataSizeBytes = si.totalSamples * si.channels * bytesPerSample
        val riffChunks = meta.riffChunks.map { c ->
            Riff.ChunkRef(c.id, c.payloadOffset, c.payloadSize)
        }
        // Positional arguments must stay in Riff.Layout's constructor order: sample rate,
        // channels, bit depth, offset, size, chunks.
        return Riff.Layout(
            si.sampleRate,
            si.channels,
            si.bitsPerSample,
            dataOffset,
            dataSizeBytes,
            riffChunks,
        )
    }

    /** A FLAC file's stored hash can't be recomputed in-app; only its presence is checked. */
    fun flacStoredHashCheck(name: String, storedHash: String?): VerifyCheck =
        if (storedHash != null)
            /**
             * Passes on presence alone, because the decoded audio needed to recompute the hash is
             * not produced here.
             */
            VerifyCheck(name, true, "stored hash — not re-checkable in-app (decode on desktop)")
        else VerifyCheck(name, false, "manifest carries no PCM hash")

    private fun verifyFlac(
        resolver: ContentResolver,
        ch: FileChannel,
        onProgress: (Float) -> Unit,
        parentUri: Uri?,
    ): VerifyResult {
        // A FLAC file whose metadata cannot be parsed yields a single failing "Parse" check.
        val layout = runCatching { flacRiffLayout(ch) }.getOrNull()
            ?: return VerifyResult(false, listOf(VerifyCheck("Parse", false, "not a readable FLAC file")))

        // Local helper; payload size is narrowed to Int just as on the WAV path.
        fun readChunk(ref: Riff.ChunkRef) = readBytes(ch, ref.payloadOffset, ref.payloadSize.toInt())

        val pnotChunk = layout.chunk("PNOT")
        val pclpChunk = layout.chunk("PCLP")
        val hasTags = layout.trailerChunks.any { it.id == "PTAG" }
        // PROV is not part of this test, so a FLAC file whose only provenance chunk is PROV gets
        // the nothing-to-verify result.
        if (pclpChunk == null && pnotChunk == null && !hasTags)
            return VerifyResult(false, emptyList(), true)

        val checks = ArrayList<VerifyCheck>()
        val pcrtChunk = layout.chunk("PCRT")
        // Same certificate handling as the WAV path: absent or unparsable PCRT gives an empty
        // list.
        val certs = pcrtChunk?.let {
            runCatching { parseCerts(readChunk(it)) }.getOrNull()
        } ?: emptyList()

        if (pclpChunk != null) {
            val clipBytes = readChunk(pclpChunk)
            val clipEx = ProvenanceJson.extractClip(String(clipBytes, Charsets.UTF_8))
            val pcsgChunk = layout.chunk("PCSG")
            val pcsg = pcsgChunk?.let(::readChunk)
            checks += clipSignatureCheck(clipBytes, pcsg, certs.firstOrNull()?.publicKey)
            // The clip's audio hash can only be checked for presence, as the audio is not hashed
            // for FLAC.
            checks += flacStoredHashCheck(
                "Clip-audio binding", clipEx.clipPcmSha256,
            )
            // Parent hashing uses the RIFF parser and streams the parent's data window.
            val parentFacts = parentUri?.let { readParentFacts(resolver, it, onProgress) }
            checks += parentBindingCheck(
                expectedProvSha256 = clipEx.parentProvSha256,
                expectedPcmSha256 = clipEx.parentPcmSha256,
                parentPresent = parentFacts != null,
                actualProvSha256 = parentFacts?.provSha256,
                actualPcmSha256 = parentFacts?.pcmSha256,
            )
        }

        if (pnotChunk != null) {
            val noteBytes = readChunk(pnotChunk)
            val pnsgChunk = layout.chunk("PNSG")
            val pnsg = pnsgChunk?.let(::readChunk)
            // Note signature checking is shared with the WAV path; only the audio binding differs.
            checks += checkNoteSignature(noteBytes, pnsg, certs)
            val noteEx = ProvenanceJson.extractNote(String(noteBytes, Charsets.UTF_8))
            checks += flacStoredHashCheck(
                "Note-audio binding", noteEx.pcmSha256,
            )
        }

        val parsedTags = TagChunk.parseTags(layout) { pos, len -> readAt(ch, pos, len) }
        // A null file hash makes the tag check require a stored hash without comparing it.
        tagSignaturesCheck(parsedTags, certs.firstOrNull()?.publicKey, filePcmSha256 = null)?.let { checks += it }

        onProgress(1f)
        // As on the WAV path, an empty check list would count as passed.
        return VerifyResult(checks.all { it.passed }, checks)
    }

    /**
     * Fills the buffer with positional reads until it is full or end of file is reached; near the
     * end the returned buffer holds fewer than len bytes. flip leaves exactly the bytes read
     * readable.
     */
    private fun readAt(ch: FileChannel, pos: Long, len: Int): ByteBuffer {
        val buf = ByteBuffer.allocate(len)
        var p = pos
        while (buf.hasRemaining()) {
            val n = ch.read(buf, p)
            if (n < 0) break
            p += n
        }
        buf.flip()
        return buf
    }

    /**
     * Copies only the bytes actually read, so the array can be shorter than len at end of file.
     */
    private fun readBytes(ch: FileChannel, pos: Long, len: Int): ByteArray {
        val buf = readAt(ch, pos, len)
        val out = ByteArray(buf.remaining())
        buf.get(out)
        return out
    }

    /**
     * CertificateFactory accepts concatenated PEM or DER certificates; list order follows the
     * payload, and callers treat index 0 as the leaf and the last entry as the root.
     */
    private fun parseCerts(pem: ByteArray): List<X509Certificate> {
        val cf = CertificateFactory.getInstance("X.509")
        return cf.generateCertificates(ByteArrayInputStream(pem)).map { it as X509Certificate }
    }

    /**
     * Fails on a missing manifest hash, on a short read, or on a case-insensitive mismatch, and
     * reports them in that order.
     */
    private fun pcmIntegrityCheck(pcm: PcmHash, expected: String?): VerifyCheck {
        val ok = expected != null && pcm.done >= pcm.total && pcm.hex.equals(expected, ignoreCase = true)
        val detail = when {
            expected == null -> "manifest has no pcmSha256"
            pcm.done < pcm.total -> "read short (${pcm.done}/${pcm.total} bytes); hash mismatch"
            ok -> "SHA-256 of ${pcm.total} PCM bytes matches"
            else -> "PCM hash mismatch — file altered or truncated"
        }
        return VerifyCheck("PCM integrity", ok, detail)
    }

    /**
     * Uses the first certificate's key; unlike checkSignature, there is no comparison with a
     * manifest key fingerprint.
     */
    private fun checkNoteSignature(
        pnotBytes: ByteArray,
        pnsg: ByteArray?,
        certs: List<X509Certificate>,
    ): VerifyCheck {
        pnsg ?: return VerifyCheck("Note signature", false, "no PNSG chunk")
        if (certs.isEmpty()) return VerifyCheck("Note signature", false, "no certificate to verify the note with")
        val ok = runCatching {
            Signature.getInstance("SHA256withECDSA").apply {
                initVerify(certs[0].publicKey)
                update(pnotBytes)
            }.verify(pnsg)
        }.getOrDefault(false)
        return VerifyCheck(
            "Note signature", ok,
            if (ok) "valid P-256 signature over the exact PNOT payload"
            else "note signature does not verify over the note bytes",
        )
    }

    /**
     * Passing needs both a verifying ECDSA signature over the exact PROV bytes and, if the
     * manifest names one, a matching key fingerprint.
     */
    private fun checkSignature(
        provBytes: ByteArray,
        psig: ByteArray?,
        certs: List<X509Certificate>,
        ex: ProvenanceJson.Extracted,
    ): VerifyCheck {
        psig ?: return VerifyCheck("Signature", false, "no PSIG chunk")
        if (certs.isEmpty()) return VerifyCheck("Signature", false, "no certificate to verify with")
        val leaf = certs[0]
        val sigOk = runCatching {
            Signature.getInstance("SHA256withECDSA").apply {
                initVerify(leaf.publicKey)
                update(provBytes)
            }.verify(psig)
        }.getOrDefault(false)

        // The fingerprint is the SHA-256 of the key's encoded form, the same form used for the
        // root pin below.
        val leafKeyFp = PcmDigest.sha256Hex(leaf.publicKey.encoded)
        // A manifest without publicKeySha256 places no constraint on the leaf key.
        val keyMatch = ex.publicKeySha256 == null || ex.publicKeySha256.equals(leafKeyFp, ignoreCase = true)

        val ok = sigOk && keyMatch
        val detail = when {
            !sigOk -> "ECDSA/P-256 signature does not verify over PROV bytes"
            !keyMatch -> "leaf public key does not match manifest publicKeySha256"
            else -> "valid P-256 signature over the exact PROV payload"
        }
        return VerifyCheck("Signature", ok, detail)
    }

    /**
     * Returns a single check when there are no certificates, and otherwise two: link consistency
     * and root pinning.
     */
    private fun checkChain(certs: List<X509Certificate>, ex: ProvenanceJson.Extracted): List<VerifyCheck> {
        val out = ArrayList<VerifyCheck>(2)
        if (certs.isEmpty()) {
            // No chain: passes only for a key the manifest marks as unattested (fallback).
            val unattested = ex.attested == false
            out += VerifyCheck("Cert chain", unattested,
                if (unattested) "unattested key (RKP fallback); no chain to validate" else "no PCRT certificate chain")
            return out
        }
        // Interior chain links: cert[i] signed by cert[i+1]; stops at the first broken link.
        var linksOk = true
        var linkDetail = "chain of ${certs.size} cert(s) is self-consistent"
        // Checks each adjacent pair: with 3 certificates, cert 0 against cert 1's key and cert 1
        // against cert 2's key. A single certificate has no links and passes. The root's own
        // signature is not checked.
        for (i in 0 until certs.size - 1) {
            if (runCatching { certs[i].verify(certs[i + 1].publicKey) }.isFailure) {
                linksOk = false; linkDetail = "cert $i is not signed by cert ${i + 1}"; break
            }
        }
        // checkValidity() on every cert: expired or not-yet-valid certs (short-lived RKP intermediates)
        // are tolerated and only noted in the detail.
        var expiredTolerated = false
        // Validity is checked against the current time on every certificate; expired or
        // not-yet-valid ones do not fail the chain and only change the detail text.
        certs.forEach { c ->
            try {
                c.checkValidity()
            } catch (_: CertificateExpiredException) {
                expiredTolerated = true
            } catch (_: CertificateNotYetValidException) {
                expiredTolerated = true
            }
        }
        out += VerifyCheck("Cert chain", linksOk,
            when {
                !linksOk -> linkDetail
                expiredTolerated -> "$linkDetail (expired/short-lived intermediate tolerated — RKP)"
                else -> linkDetail
            })

        // Root pin: last cert's public key fingerprint vs known Google roots; a warning only for a
        // key the manifest marks as unattested.
        val root = certs[certs.size - 1]
        val rootFp = PcmDigest.sha256Hex(root.publicKey.encoded)
        val pinned = GOOGLE_ROOT_PUBKEY_SHA256.any { it.equals(rootFp, ignoreCase = true) }
        val unattested = ex.attested == false
        // Passes for a pinned root; an unpinned root still passes for a key the manifest marks as
        // unattested, and the detail then adds "(warning)".
        out += VerifyCheck("Attestation root", passed = pinned || unattested,
            detail = if (pinned) "chains to a pinned Google hardware attestation root"
            else "root not in pinned set${if (unattested) " (warning)" else ""}; root pubkey sha256=$rootFp")
        return out
    }

    /**
     * Decompresses the whole log in memory and hashes the uncompressed bytes; invalid gzip fails
     * before any hashing.
     */
    private fun checkGnss(gz: ByteArray, ex: ProvenanceJson.Extracted): VerifyCheck {
        val unc = runCatching {
            GZIPInputStream(ByteArrayInputStream(gz)).use { it.readBytes() }
        }.getOrNull() ?: return VerifyCheck("GNSS log", false, "PGNS is not valid gzip")
        val hex = PcmDigest.sha256Hex(unc)
        val expected = ex.gnssUncompressedSha256
        // A manifest without gnssUncompressedSha256 fails the check even when the log
        // decompresses.
        val ok = expected != null && hex.equals(expected, ignoreCase = true)
        return VerifyCheck("GNSS log", ok,
            if (ok) "raw log hash matches (${unc.size} uncompressed bytes)" else "raw log hash mismatch")
    }

    private fun checkContinuitySelf(ex: ProvenanceJson.Extracted): VerifyCheck {
        // Cross-file continuity is not a verify gate; surface only that the chain fields exist and
        // that any segment after the first carries a prevSegmentSha256 link.
        val seg = ex.segmentIndex
        val ctr = ex.monotonicCounter
        // Needs a segment index of 0 or more and a counter above 0. Segment 0 with counter 5
        // passes with no link. Segment 3 with no prevSegmentSha256 fails the link test. A missing
        // segment index fails as not present.
        val present = seg != null && seg >= 0L &&
                ctr != null && ctr > 0L
        // A null or non-positive index counts as the first segment, so no previous link is
        // required.
        val isFirst = seg == null || seg <= 0L
        val chainOk = isFirst || ex.prevSegmentSha256 != null
        val ok = present && chainOk
        // Missing fields are reported ahead of a missing link.
        val detail = when {
            !present -> "missing segmentIndex/monotonicCounter"
            !chainOk -> "segment $seg is missing its prevSegmentSha256 link"
            else -> "segmentIndex=$seg, monotonicCounter=$ctr (cross-file continuity checked in Library)"
        }
        return VerifyCheck("Chain", ok, detail)
    }
}
