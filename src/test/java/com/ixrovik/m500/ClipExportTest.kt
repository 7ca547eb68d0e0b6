/*
 * Robolectric tests for saving a selected range of a signed recording as a clip through
 * PlayerActivity's save dialog. setUp resets the shared PlayerState values and writes a signed
 * one-second 40 kHz tone at 500 kHz as the parent. Each test opens a player on that parent,
 * selects a range, sets the three radio groups of the format dialog and waits for the saved
 * dialog. It then reads the clip back by display name. The bytes are parsed as RIFF or FLAC to
 * check rate, length, PCM and the PCLP manifest's digest, and ProvenanceVerifier checks the clip
 * against the parent.
 */
package com.ixrovik.m500

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import com.ixrovik.m500.player.FlacMeta
import com.ixrovik.m500.player.PlayerMode
import com.ixrovik.m500.player.PlayerState
import com.ixrovik.m500.player.StreamSel
import com.ixrovik.m500.prov.PcmDigest
import com.ixrovik.m500.prov.ProvenanceJson
import com.ixrovik.m500.prov.ProvenanceVerifier
import com.ixrovik.m500.riff.Riff
import com.ixrovik.m500.viz.BandBar
import java.nio.ByteBuffer
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPcmAudioTrack::class])
class ClipExportTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = TestHost(app)
    /**
     * Raw 16-bit mono samples with no header: two bytes per sample, so sample index s starts at
     * byte 2*s.
     */
    private val pcm = tone(500_000, 40_000.0, 1.0)
    private lateinit var parent: Uri

    @Before
    fun setUp() {
        // PlayerState is process-wide, so each test resets it; values left by an earlier test
        // would otherwise change what is rendered.
        PlayerState.speedDivisor.value = 10
        PlayerState.mode.value = PlayerMode.EXPANSION
        PlayerState.streamSel.value = StreamSel.US
        PlayerState.bandUs.value = null
        parent = host.signedRecording("m500_c.wav", pcm)
    }

    @After
    fun tearDown() = host.tearDown()

    private fun open(mic: Uri? = null, name: String = "m500_c.wav") = host.player(parent, name, mic)

    private fun PlayerActivity.select() = host.select(this)

    /** Save with the format dialog's choices: as heard or raw, WAV or FLAC, full or band rate. */
    private fun PlayerActivity.save(heard: Boolean, flac: Boolean, bandRate: Boolean = false) {
        findViewById<Button>(R.id.selSaveButton).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val form = shadowOf(dialog).view as LinearLayout
        // Options are picked by child position. Heard is 0 and raw is 1, WAV is 0 and FLAC is 1,
        // and full rate is 0 and band rate is 1.
        fun RadioGroup.pick(i: Int) = check(getChildAt(i).id)
        (form.getChildAt(0) as RadioGroup).pick(if (heard) 0 else 1)
        (form.getChildAt(1) as RadioGroup).pick(if (flac) 1 else 0)
        (form.getChildAt(2) as RadioGroup).pick(if (bandRate) 1 else 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun saved(name: String): Uri {
        // The save finishes in the background, so this polls until the latest dialog is a showing
        // clip-saved one. Dismissing it stops a later call from matching this same dialog.
        host.waitFor(name) {
            val d = ShadowAlertDialog.getLatestAlertDialog()
            d != null && d.isShowing && shadowOf(d).title == app.getString(R.string.clip_saved_title)
        }
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        return RecordingsRepository.queryUriForDisplayName(app, name)!!
    }

    private fun bytes(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    private fun layout(b: ByteArray) = Riff.parse(b.size.toLong()) { pos, len -> ByteBuffer.wrap(b, pos.toInt(), len).slice() }

    /**
     * Reads the PCLP chunk's payload as text and parses it as the clip manifest; the !! throws if
     * the chunk is absent.
     */
    private fun clipManifest(b: ByteArray, l: Riff.Layout) =
        ProvenanceJson.extractClip(String(b, l.chunk("PCLP")!!.payloadOffset.toInt(), l.chunk("PCLP")!!.payloadSize.toInt()))

    /**
     * True only when the verdict is ok and every single check passed, with the parent given so the
     * clip can be checked against it.
     */
    private fun verified(uri: Uri) = ProvenanceVerifier.verify(app.contentResolver, uri, parentUri = parent)
        .let { it.ok && it.checks.all { c -> c.passed } }

    @Test
    fun rawWavAndHeardFlacClipsAreSavedAndSigned() {
        val activity = open()
        // s0 and s1 are the selection's start and end sample indices in the 500 kHz file.
        val (s0, s1) = activity.select()
        activity.save(heard = false, flac = false)
        val raw = saved("m500_c_clip.wav")
        val rawBytes = bytes(raw)
        val rl = layout(rawBytes)
        assertEquals(500_000, rl.sampleRate)
        assertEquals(1, rl.channels)
        val rawPcm = rawBytes.copyOfRange(rl.dataOffset.toInt(), (rl.dataOffset + rl.dataSizeBytes).toInt())
        // A raw clip keeps the parent's samples unchanged: bytes 2*s0 up to 2*s1 of the parent
        // PCM.
        assertArrayEquals(pcm.copyOfRange(2 * s0.toInt(), 2 * s1.toInt()), rawPcm)
        assertEquals(PcmDigest.sha256Hex(rawPcm), clipManifest(rawBytes, rl).clipPcmSha256)
        assertTrue(verified(raw))

        activity.select()
        activity.save(heard = true, flac = false)
        // A second save from the same parent takes the next numbered name, _clip2, then _clip3.
        val heard = saved("m500_c_clip2.wav")
        val hb = bytes(heard)
        val hl = layout(hb)
        val heardPcm = hb.copyOfRange(hl.dataOffset.toInt(), (hl.dataOffset + hl.dataSizeBytes).toInt())
        assertEquals(48_000, hl.sampleRate)
        // Worked example at divisor 10: a 50,000-sample selection lasts 0.1 s in the file and 1 s
        // when heard. At 48 kHz that is 48,000 output samples (dataSizeBytes / 2), allowed to
        // differ by up to 16.
        assertEquals((s1 - s0) * 10 * 48_000 / 500_000, hl.dataSizeBytes / 2, 16.0)

        activity.select()
        activity.save(heard = true, flac = true)
        val flac = saved("m500_c_clip3.flac")
        val fb = bytes(flac)
        // STREAMINFO: 48 kHz, mono, 16 bits, the same frame count and the MD5 of the same PCM.
        val info = ByteBuffer.wrap(fb, 8, 34).slice()
        // STREAMINFO starts at byte 8, after the 4-byte fLaC marker and 4-byte block header. Its
        // bytes 10 to 17 pack a 20-bit rate, 3-bit channels minus one, 5-bit bits per sample minus
        // one and a 36-bit sample count.
        val packed = info.getLong(10)
        assertEquals(48_000L, packed ushr 44)
        // Fields hold a count minus one, so 0 means mono and 15 means 16 bits.
        assertEquals(0L, (packed ushr 41) and 7)
        assertEquals(15L, (packed ushr 36) and 31)
        assertEquals(hl.dataSizeBytes / 2, packed and 0xFFFFFFFFFL)
        // STREAMINFO's MD5 sits at its offset 18, file bytes 26 to 41. It must match the heard
        // WAV's samples, so both formats render the same audio.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(heardPcm), fb.copyOfRange(26, 42))
        val pclp = FlacMeta.parse(fb).chunk("PCLP")!!
        val flacManifest = ProvenanceJson.extractClip(String(fb, pclp.payloadOffset.toInt(), pclp.payloadSize.toInt()))
        assertEquals(PcmDigest.sha256Hex(heardPcm), flacManifest.clipPcmSha256)
        assertTrue(verified(flac))
    }

    /**
     * Overload with a tolerance, for the heard-length check, where resampling can round by a few
     * samples.
     */
    private fun assertEquals(expected: Long, actual: Long, tolerance: Double) =
        assertTrue("$expected vs $actual", kotlin.math.abs(expected - actual) <= tolerance)

    @Test
    fun bandRateCancelAndMicFallback() {
        // A raw clip with a 20-40 kHz band can be saved at the band's rate, 125 kHz.
        var activity = open()
        host.zoom(activity)
        // Calls the bar's callback directly, as a drag would, to set a 20 to 40 kHz band.
        activity.findViewById<BandBar>(R.id.bandBar).onBandChanged!!(20_000.0, 40_000.0)
        activity.select()
        activity.save(heard = false, flac = false, bandRate = true)
        val banded = layout(bytes(saved("m500_c_clip.wav")))
        assertEquals(125_000, banded.sampleRate)
        // Tapping the band chip clears the band before the next part.
        activity.findViewById<android.widget.TextView>(R.id.bandChip).performClick()

        // Cancel on the progress sheet stops the render and leaves no file.
        parent = host.signedRecording("m500_long.wav", tone(500_000, 40_000.0, 4.0))
        // A four-second parent slowed fiftyfold is 200 s of heard audio, long enough that the
        // render is still running when Cancel is clicked.
        PlayerState.speedDivisor.value = 50
        activity = open(name = "m500_long.wav")
        activity.select()
        activity.save(heard = true, flac = false)
        // Runs pending main-thread work so the progress sheet is showing and is the latest dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Waits, up to 60 s, until no live thread named m500-clip is left.
        host.waitFor("the render to end", 60_000) { Thread.getAllStackTraces().keys.none { it.name == "m500-clip" } }
        assertNull(RecordingsRepository.queryUriForDisplayName(app, "m500_long_clip.wav"))
        // parent now points at the long recording; restoring it makes open() use the first
        // recording again.
        parent = RecordingsRepository.queryUriForDisplayName(app, "m500_c.wav")!!

        // Both streams asked for, the mic file gone: the clip falls back to US and says so.
        PlayerState.speedDivisor.value = 10
        val mic = host.signedRecording("m500_c_mic.wav", tone(48_000, 1_000.0, 1.0), 48_000)
        PlayerState.streamSel.value = StreamSel.BOTH
        activity = open(mic)
        // The mic file is deleted after the player opened, so its absence shows up only when the
        // clip renders.
        app.contentResolver.delete(mic, null, null)
        activity.select()
        activity.save(heard = true, flac = false)
        // The band-rate clip already took _clip, so this one is _clip2.
        saved("m500_c_clip2.wav")
        host.waitFor("fallback notice") { ShadowToast.shownToastCount() > 0 &&
            ShadowToast.getTextOfLatestToast() == app.getString(R.string.clip_mic_fallback) }
    }
}
