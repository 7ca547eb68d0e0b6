/*
 * Writes each provenance record with ProvenanceJson (imported as PJ) and reads it back through the
 * matching extract function, asserting that every field the extract carries comes back unchanged.
 * It runs under Robolectric's runner. One awkward string is passed through note, tag and clip
 * fields so that quoting and escaping are exercised on the way out and back.
 */
package com.ixrovik.m500.prov

import com.ixrovik.m500.prov.ProvenanceJson as PJ
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProvenanceJsonTest {
    /**
     * Quotes, braces, a backslash, a newline, a tab, non-ASCII letters and a surrogate-pair emoji
     * must all be escaped on write and restored exactly on read.
     */
    private val odd = "say \"hi\" {braces} \\ line\nnext\ttab Grüße 🦇"
    /**
     * Shared by the manifest, with attested switched to true, and the clip; its fifth value
     * reappears in the manifest extract as "ab12".
     */
    private val signing = PJ.Signing("SHA256withECDSA", "secp256r1", "k", "SOFTWARE", "ab12", "chunk:PCRT", false)

    @Test
    fun everyRecordReadsBackFieldForField() {
        // Only its latitude and longitude are checked, through the private-location extract.
        val fix = PJ.Fix(11L, 1_700_000_000_000L, 51.5, -0.12, 10.0, 3.0, null, null, null, 7)
        val manifest = PJ.Manifest(
            recordingUuid = "uuid-1", role = "mic", segmentIndex = 2, prevSegmentSha256 = "prev",
            prevRecordingSha256 = null, monotonicCounter = 9,
            app = PJ.App("com.ixrovik.m500", "1.0", 1), device = PJ.Device("m", "d", "fp", 35),
            audio = PJ.Audio(48000, 16, 1, 9600, "pcmhash", false, 3),
            time = PJ.TimeInfo(1000, 2000, 5_000_000, 6_000_000, null, emptyList(), "frames",
                listOf(PJ.SyncAnchor(5_000_100, 0), PJ.SyncAnchor(5_500_000, 24000))),
            location = PJ.LocationInfo("fix", "commit", null),
            gnss = PJ.GnssInfo(false, 0, 0, PJ.GnssLog("chunk:PGNS", "gzip", "gnsshash", 100)),
            companionAudio = PJ.CompanionAudio("a.wav", "ultrasonic", 500000, null, "complete"),
            usSegments = listOf(PJ.UsSegmentRef("a.wav", 0, "s0"), PJ.UsSegmentRef(null, 1, "s1")),
            signing = signing.copy(attested = true),
        )
        val json = PJ.write(manifest)
        // Extracted holds a subset of the manifest in its own order, for example the audio's 9600
        // and 3, the time's 1000, the GNSS log hash, "fix" and "commit", and attested as true from
        // the copied signing.
        assertEquals(
            PJ.Extracted("uuid-1", "mic", "pcmhash", 1000, 9600, "gnsshash", "fix", null, null, "commit",
                2, 9, "prev", "ab12", true, 3),
            PJ.extract(json))
        assertEquals(PJ.CompanionExtract("a.wav", "ultrasonic", 500000, null, "complete"), PJ.extractCompanion(json))
        assertEquals(manifest.usSegments, PJ.extractUsSegments(json))
        // Only the time's 5_000_000, its "frames" string and the anchors come back; the other time
        // fields are not part of SyncMeta.
        assertEquals(PJ.SyncMeta(5_000_000, "frames", manifest.time.syncAnchors), PJ.extractSyncMeta(json))
        // A manifest without companion audio gives null from extractCompanion, not an empty
        // record.
        assertNull(PJ.extractCompanion(PJ.write(manifest.copy(companionAudio = null))))

        val ploc = PJ.writePloc(PJ.PrivateLocation("salt", listOf(fix), null, null))
        assertEquals(PJ.PlocExtract(51.5, -0.12), PJ.extractPloc(ploc))

        val note = PJ.Note(null, odd, 1, 2, 3, "nh", 44)
        // The write order (null, then text) differs from the extract order (text, then null); the
        // equality checks fields by position within each type.
        assertEquals(PJ.NoteExtract(odd, null, 1, 2, 3, "nh", 44), PJ.extractNote(PJ.writeNote(note)))

        val tag = PJ.Tag("t-1", "us", 10, 20, 500000, 20000.0, null, odd, 5, "th")
        assertEquals(PJ.TagExtract("t-1", "us", 10, 20, 500000, 20000.0, null, odd, 5, "th"),
            PJ.extractTag(PJ.writeTag(tag)))

        val clip = PJ.ClipManifest(
            PJ.ClipAudio(48000, 2, 192000, "clipHash"),
            PJ.ClipParent("{odd}.wav", "uuid-1", 0, "provHash", "parentPcm"),
            PJ.ClipRecipe("raw", 1, 2, 3, 4, "us", 10, "EXPANSION", 45000.0, 0.0, false,
                null, null, null, null, 0.0, 48000, 2),
            77, signing)
        // ClipExtract flattens the audio, the parent, the recipe's first value and the trailing
        // 77, so the rest of the recipe and the signing are not checked.
        assertEquals(
            PJ.ClipExtract(48000, 2, 192000, "clipHash", "{odd}.wav", "uuid-1", 0, "provHash", "parentPcm", "raw", 77),
            PJ.extractClip(PJ.writeClip(clip)))
    }
}
