/*
 * Robolectric tests of PlayerActivity playback, with ShadowPcmAudioTrack collecting what the
 * engine writes as 48 kHz stereo samples. Test files are pure tones, so each check measures one
 * frequency on one channel with a Goertzel filter and compares it with another. A 40 kHz tone in a
 * 500 kHz file is heard at 4 kHz at divisor 10, and a 1 kHz mic tone at 100 Hz. Controls are
 * driven by button clicks or by calling view callbacks directly. The shared PlayerState is reset
 * before each test.
 */
package com.ixrovik.m500

import android.content.Intent
import android.net.Uri
import android.widget.Button
import com.ixrovik.m500.player.PlayerMode
import com.ixrovik.m500.player.PlayerState
import com.ixrovik.m500.viz.BandBar
import com.ixrovik.m500.viz.OverviewView
import com.ixrovik.m500.viz.WaveformView
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPcmAudioTrack::class])
class PlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = TestHost(app)

    @After
    fun closeScreens() = host.tearDown()

    @Before
    fun resetSettings() {
        PlayerState.speedDivisor.value = 10
        PlayerState.mode.value = PlayerMode.EXPANSION
        PlayerState.loopA.value = null
        PlayerState.loopB.value = null
        PlayerState.bandUs.value = null
    }

    /**
     * A mono WAV of a tone: a header sized for the PCM, followed by the PCM.
     */
    private fun wav(rate: Int, hz: Double, seconds: Double) = tone(rate, hz, seconds).let { WavHeader.build(it.size, rate, 1) + it }

    private fun open(name: String, uri: Uri, mic: Uri? = null) = host.player(uri, name, mic)

    /** What was played during [ms], after a moment for earlier settings to drain. */
    private fun listen(ms: Long = 400): ShortArray {
        // Plays 150 ms and discards it, so samples written before a control change are not
        // measured.
        host.run(150)
        ShadowPcmAudioTrack.takePlayed()
        host.run(ms)
        return ShadowPcmAudioTrack.takePlayed()
    }

    /** Goertzel level of [hz] in one channel of 48 kHz stereo [pcm]. */
    private fun level(pcm: ShortArray, hz: Double, channel: Int = 0): Double {
        // Goertzel recurrence with coefficient 2cos(2πf/48000). Frames are interleaved, so the
        // chosen channel is every second short, starting at the channel index.
        val k = 2 * cos(2 * PI * hz / 48_000)
        var s1 = 0.0; var s2 = 0.0
        val n = pcm.size / 2
        for (i in 0 until n) { val s0 = pcm[2 * i + channel] + k * s1 - s2; s2 = s1; s1 = s0 }
        // The magnitude is divided by the frame count so windows of different length compare. The
        // thresholds below are in these units.
        return sqrt(s1 * s1 + s2 * s2 - k * s1 * s2) / n
    }

    @Test
    fun playsTheToneTimeExpandedByTheDivisor() {
        val activity = open("m500_t.wav", host.insert("m500_t.wav", wav(500_000, 40_000.0, 1.0)))
        activity.findViewById<Button>(R.id.playPause).performClick()
        val played = listen()
        // 40 kHz slowed tenfold is 4 kHz. Its level must exceed 1000 and be 20 times the 3 kHz
        // level.
        assertTrue(level(played, 4_000.0) > 1_000 && level(played, 4_000.0) > 20 * level(played, 3_000.0))
        assertTrue(PlayerState.position.value.fileSample > 0)
        assertTrue(PlayerState.position.value.playing)
        // The hold service's notification pauses and resumes the engine.
        app.startService(Intent(app, PlaybackHoldService::class.java).setAction(PlaybackHoldService.ACTION_PAUSE))
        host.waitFor("paused") { !PlayerState.position.value.playing }
        app.startService(Intent(app, PlaybackHoldService::class.java).setAction(PlaybackHoldService.ACTION_RESUME))
        host.waitFor("resumed") { PlayerState.position.value.playing }
    }

    @Test
    fun controlsShapeWhatIsPlayed() {
        val us = host.insert("m500_p.wav", wav(500_000, 40_000.0, 4.0))
        val mic = host.insert("m500_p_mic.wav", wav(48_000, 1_000.0, 4.0))
        val activity = open("m500_p.wav", us, mic)
        val play = activity.findViewById<Button>(R.id.playPause)
        play.performClick()

        // Streams: US on both channels, then MIC (stretched by the divisor too), then one each.
        var p = listen()
        // With US selected, channel 1 carries 4 kHz and not the mic's 100 Hz.
        assertTrue(level(p, 4_000.0, 1) > 20 * level(p, 100.0, 1))
        activity.findViewById<Button>(R.id.streamMicButton).performClick()
        p = listen()
        assertTrue(level(p, 100.0, 0) > 20 * level(p, 4_000.0, 0))
        activity.findViewById<Button>(R.id.streamBothButton).performClick()
        p = listen()
        // With both streams, channel 0 carries US and channel 1 the mic.
        assertTrue(level(p, 4_000.0, 0) > 20 * level(p, 100.0, 0) && level(p, 100.0, 1) > 20 * level(p, 4_000.0, 1))
        activity.findViewById<Button>(R.id.streamUsButton).performClick()
        // The source toggle swaps the spectra shown to the MIC overview and back.
        val overview = activity.findViewById<OverviewView>(R.id.overview)
        // Spectra load in the background, so each poll clicks the source toggle again until a
        // click leaves the overview on the 48 kHz mic. One more click returns it to the 500 kHz
        // file.
        host.waitFor("MIC overview") { activity.findViewById<Button>(R.id.srcButton).run { performClick(); overview.overview?.sampleRate == 48_000 } }
        activity.findViewById<Button>(R.id.srcButton).performClick()
        assertEquals(500_000, overview.overview!!.sampleRate)

        // A band that leaves the tone out silences it.
        activity.findViewById<Button>(R.id.zoomButton).performClick()
        activity.findViewById<BandBar>(R.id.bandBar).onBandChanged!!(100_000.0, 200_000.0)
        // A 100 to 200 kHz band leaves out the 40 kHz tone, so its 4 kHz level drops below 20.
        // Clearing the band with the chip brings it back above 2000.
        assertTrue(level(listen(), 4_000.0) < 20)
        activity.findViewById<android.widget.TextView>(R.id.bandChip).performClick()
        assertTrue(level(listen(), 4_000.0) > 2_000)

        // Heterodyne at 1x moves the 40 kHz tone to |40 - 42| kHz.
        activity.findViewById<Button>(R.id.hetButton).performClick()
        // Tuning to 42 kHz mixes the 40 kHz tone down to 2 kHz. Heterodyne mode is expected to
        // have set the divisor to 1.
        activity.findViewById<OverviewView>(R.id.overview).onTune!!(42_000f)
        p = listen()
        assertEquals(1, PlayerState.speedDivisor.value)
        assertTrue(level(p, 2_000.0) > 20 * level(p, 4_000.0))

        // A seek moves the position; a loop keeps it between A and B.
        activity.findViewById<WaveformView>(R.id.waveform).onSeek!!(0.5f)
        // The 4 s file has 2,000,000 samples, so a seek to half lands at 1,000,000. The upper
        // bound allows for playback moving on while waiting.
        host.waitFor("seek") { PlayerState.position.value.fileSample in 1_000_000L..1_400_000L }
        // Markers at 0.25 and 0.3 put A at 500,000 and B at 600,000. After 1.5 s, each of ten
        // checks must fall in that loop, with 50,000 samples of slack on either side.
        overview.onMarkerDragged!!(true, 0.25f)
        overview.onMarkerDragged!!(false, 0.3f)
        host.run(1_500)
        repeat(10) {
            host.run(100)
            assertTrue(PlayerState.position.value.fileSample in 450_000L..650_000L)
        }
        play.performClick()
    }

    @Test
    fun aLoopThatEndsAtTheFileEndWrapsBackToA() {
        // 0.05 s at 500 kHz is 25,000 samples, so A at half is 12,500 and B is at the end. After 2
        // s the engine must still be playing inside that range rather than stopping at the file's
        // end.
        val activity = open("m500_l.wav", host.insert("m500_l.wav", wav(500_000, 40_000.0, 0.05)))
        val overview = activity.findViewById<OverviewView>(R.id.overview)
        overview.onMarkerDragged!!(true, 0.5f)
        overview.onMarkerDragged!!(false, 1f)
        activity.findViewById<Button>(R.id.playPause).performClick()
        host.run(2_000)
        assertTrue(PlayerState.position.value.playing)
        assertTrue(PlayerState.position.value.fileSample in 12_500L..25_000L)
    }

    @Test
    fun backStepsOutOfSelectionThenZoomThenTheScreen() {
        val activity = open("m500_z.wav", host.insert("m500_z.wav", wav(500_000, 40_000.0, 1.0)))
        val overview = activity.findViewById<OverviewView>(R.id.overview)
        host.select(activity)
        val back = activity.findViewById<Button>(R.id.backButton)
        back.performClick()
        // The first Back leaves selection mode but keeps the zoom. The second returns to scrub,
        // and only the third finishes the activity.
        assertTrue(!overview.selectionMode && overview.viewMode == OverviewView.Mode.ZOOM)
        back.performClick()
        assertEquals(OverviewView.Mode.SCRUB, overview.viewMode)
        back.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFlacClipIsRefused() {
        val intent = Intent(app, PlayerActivity::class.java)
            .setData(host.insert("m500_a_clip.flac", ByteArray(64), "audio/flac"))
            .putExtra(PlayerActivity.EXTRA_NAME, "m500_a_clip.flac")
        val activity = host.launch(PlayerActivity::class.java, intent)
        host.waitFor("toast") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.player_flac_clip) }
        assertTrue(activity.isFinishing)
    }
}

