/*
 * Robolectric tests of the signed provenance written into recordings, and of the verifier,
 * redaction, proof export, notes and tags built on it. Before each test a recording is made
 * through MainActivity with a shadowed device connection and a simulated GPS fix, then taken as
 * the single recording in the store. Tests read chunks by id from the RIFF layout and drive
 * PlayerActivity's metadata panel and dialogs. They then check ProvenanceVerifier's verdict and
 * named checks after valid edits, after byte changes, and after removing the chain signature or
 * the signing key.
 */
package com.ixrovik.m500

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ixrovik.m500.prov.KeystoreSigner
import com.ixrovik.m500.prov.ProvenanceJson
import com.ixrovik.m500.prov.RecordingSession
import com.ixrovik.m500.prov.ProvenanceVerifier
import com.ixrovik.m500.riff.Riff
import java.nio.ByteBuffer
import java.security.KeyStore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowM500Connection::class, ShadowPcmAudioTrack::class])
class ProvenanceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = TestHost(app)
    private lateinit var rec: Recording

    /** A recording made through the recorder while the location manager has a GPS fix. */
    @Before
    fun record() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_MEDIA_AUDIO)
        // attachDevice supplies a fixed block of PCM; its size tells below when the device has
        // delivered all of it.
        val pcm = host.attachDevice(0.2)
        val main = host.launch(MainActivity::class.java)
        main.findViewById<Button>(R.id.recordButton).performClick()
        host.waitFor("recording") { RecorderState.status.value == RecorderState.Status.Recording }
        val lm = app.getSystemService(LocationManager::class.java)
        // The fix is simulated once recording has started, with its time and elapsed realtime set
        // to now; its latitude of 51.5 is what the PLOC check expects.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5; longitude = -0.12; accuracy = 4f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        host.waitFor("the device's PCM") { RecorderState.stats.value.totalBytes == pcm.size.toLong() }
        main.findViewById<Button>(R.id.recordButton).performClick()
        host.waitFor("stop") { RecorderState.status.value == RecorderState.Status.DeviceReady }
        // single() fails unless exactly one recording is in the store.
        rec = RecordingsRepository.query(app).single()
    }

    @After
    fun tearDown() = host.tearDown()

    private fun bytes(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    private fun layout(b: ByteArray) = Riff.parse(b.size.toLong()) { pos, len -> ByteBuffer.wrap(b, pos.toInt(), len).slice() }
    /**
     * Payload bytes of the chunk with the given id, or null when the file has no such chunk.
     */
    private fun chunk(b: ByteArray, id: String) = layout(b).chunk(id)?.let { b.copyOfRange(it.payloadOffset.toInt(), (it.payloadOffset + it.payloadSize).toInt()) }
    private fun verdict(uri: Uri) = ProvenanceVerifier.verify(app.contentResolver, uri)

    /** The uri the app handed to the share sheet. */
    private fun shared(activity: PlayerActivity): Uri {
        host.waitFor("share") { shadowOf(activity).peekNextStartedActivity() != null }
        // The started intent wraps the send intent in EXTRA_INTENT, and the send intent holds the
        // file's uri in EXTRA_STREAM.
        @Suppress("DEPRECATION")
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        return send.getParcelableExtra(Intent.EXTRA_STREAM)!!
    }

    private fun latestDialog(): AlertDialog {
        host.waitFor("dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    private fun PlayerActivity.editNote(text: String?) {
        findViewById<Button>(R.id.metaNoteEdit).performClick()
        val dialog = latestDialog()
        // A null text presses the neutral button to remove the note; otherwise the form's first
        // child is the note field.
        if (text == null) dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        else {
            ((shadowOf(dialog).view as LinearLayout).getChildAt(0) as EditText).setText(text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Waits until the dialog has closed and the repository's cached probe for this file is
        // gone, then allows 300 ms more.
        host.waitFor("note saved") { !dialog.isShowing && RecordingsRepository.cachedProbe(rec.uri) == null }
        host.run(300)
    }

    @Test
    fun verifyRedactProveNoteAndTag() {
        val original = bytes(rec.uri)
        val ploc = chunk(original, "PLOC")!!
        // The first fix stored in PLOC is the simulated latitude.
        assertEquals(51.5, ProvenanceJson.extractPloc(String(ploc)).firstFixLat!!, 1e-6)
        val player = host.player(rec.uri, rec.displayName)
        player.findViewById<Button>(R.id.metaToggle).performClick()
        host.waitFor("metadata") { player.findViewById<Button>(R.id.metaVerify).isShown }

        player.findViewById<Button>(R.id.metaVerify).performClick()
        host.waitFor("verdict") { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == app.getString(R.string.verify_result) }
        val verdict = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // The message must start with the ok text and contain no ✗ mark.
        assertTrue(verdict, verdict.startsWith(app.getString(R.string.verify_ok)) && !verdict.contains("✗"))

        // The redacted copy drops the location, keeps its signed commitment, and still verifies.
        player.findViewById<Button>(R.id.metaShareRedacted).performClick()
        // The shared redacted copy has no PLOC or PGNS chunk; it is stored as a new file with
        // -public before .wav.
        val public = bytes(shared(player))
        assertNull(chunk(public, "PLOC"))
        assertNull(chunk(public, "PGNS"))
        val publicUri = RecordingsRepository.queryUriForDisplayName(app, rec.displayName.removeSuffix(".wav") + "-public.wav")!!
        val redacted = verdict(publicUri)
        // The Location check must still pass without the location chunk.
        assertTrue(redacted.checks.toString(), redacted.ok && redacted.checks.any { it.name == "Location" && it.passed })

        player.findViewById<Button>(R.id.metaExportProof).performClick()
        // The exported proof equals the original PLOC payload byte for byte.
        assertArrayEquals(ploc, bytes(shared(player)))

        // A note saves as a signed revision that keeps its creation time; an empty save deletes it.
        fun note() = ProvenanceJson.extractNote(String(chunk(bytes(rec.uri), "PNOT")!!))
        // Quotes and braces in the note text must come back unchanged through probe.
        player.editNote("first \"take\" {1}")
        assertEquals("first \"take\" {1}", ProvenanceVerifier.probe(app.contentResolver, rec.uri).noteText)
        assertTrue(verdict(rec.uri).ok)
        val first = note()
        player.editNote("second")
        // A second save raises the revision to 2 and keeps the first creation time.
        assertEquals(2L, note().revision)
        assertEquals(first.createdUtcMs, note().createdUtcMs)
        player.editNote(null)
        assertNull(ProvenanceVerifier.probe(app.contentResolver, rec.uri).noteText)

        // A tag on a selection is listed on the chip; a long press in the list deletes it.
        host.select(player)
        player.findViewById<Button>(R.id.selTagButton).performClick()
        val tagDialog = latestDialog()
        ((shadowOf(tagDialog).view as LinearLayout).getChildAt(1) as EditText).setText("bat pass")
        tagDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val chip = player.findViewById<TextView>(R.id.tagChip)
        // The chip shows the flag and the tag count, here one.
        host.waitFor("tag chip") { chip.isShown && chip.text == "⚑1" }
        assertEquals("bat pass", ProvenanceVerifier.probe(app.contentResolver, rec.uri).tags.single().text)
        assertTrue(verdict(rec.uri).ok)
        chip.performClick()
        val list = latestDialog().listView
        // A long press on the first tag asks for confirmation, and the positive button deletes it.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.waitFor("tag deleted") { ProvenanceVerifier.probe(app.contentResolver, rec.uri).tags.isEmpty() }
    }

    @Test
    fun anUnsignedChainStateAndASelfMadeAttestationRootAreCaught() {
        // The recording left a signed counter and hash; without the signature they are not trusted.
        assertFalse(RecordingSession(app, KeystoreSigner(app), null).chainTampered)
        // Removing only chainSig from the m500_provenance preferences is enough for a new session
        // to report the chain as tampered.
        app.getSharedPreferences("m500_provenance", 0).edit().remove("chainSig").commit()
        assertTrue(RecordingSession(app, KeystoreSigner(app), null).chainTampered)

        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        keys.deleteEntry("m500-provenance-v1")
        AndroidKeyStoreStandIn.attestation = true
        try {
            val forged = verdict(host.signedRecording("forged.wav", tone(500_000, 40_000.0, 0.05)))
            assertFalse(forged.ok)
            assertFalse(forged.checks.first { it.name == "Attestation root" }.passed)
        } finally {
            AndroidKeyStoreStandIn.attestation = false
            keys.deleteEntry("m500-provenance-v1")
        }
    }

    @Test
    fun tamperingAndMissingProvenanceAreCaught() {
        val original = bytes(rec.uri)
        val l = layout(original)
        // Mode wt truncates before writing, so the file becomes exactly the given bytes.
        fun write(b: ByteArray) = app.contentResolver.openOutputStream(rec.uri, "wt")!!.use { it.write(b) }

        // One PCM byte, 100 bytes into the data, is raised by one; the first check whose name
        // mentions PCM or Audio must fail.
        write(original.copyOf().also { it[l.dataOffset.toInt() + 100] = (it[l.dataOffset.toInt() + 100] + 1).toByte() })
        val tampered = verdict(rec.uri)
        assertFalse(tampered.ok)
        assertFalse(tampered.checks.first { it.name.contains("PCM") || it.name.contains("Audio") }.passed)

        // Cutting the file at the end of the data chunk drops everything after it, and the
        // verifier reports noProvenance.
        write(original.copyOfRange(0, (l.dataOffset + l.dataSizeBytes).toInt()))
        assertTrue(verdict(rec.uri).noProvenance)

        // The original is restored so the note is saved onto an intact file.
        write(original)
        assertTrue(RecordingsRepository.saveNote(app, rec.uri, "a note") {} is RecordingsRepository.OpResult.Success)
        val noted = bytes(rec.uri)
        val pnot = layout(noted).chunk("PNOT")!!
        // The byte three before the end of the PNOT payload is changed to X; the note signature
        // check must then fail.
        val at = (pnot.payloadOffset + pnot.payloadSize - 3).toInt()
        write(noted.copyOf().also { it[at] = 'X'.code.toByte() })
        val badNote = verdict(rec.uri)
        assertFalse(badNote.ok)
        assertFalse(badNote.checks.first { it.name.contains("Note") && it.name.contains("ignature") }.passed)
    }
}
