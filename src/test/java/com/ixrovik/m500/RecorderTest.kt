/*
 * Robolectric tests of recording through MainActivity, with the device connection shadowed and, in
 * the first test, the phone mic fed by ShadowAudioRecord. Each test attaches a device carrying a
 * fixed block of PCM, clicks the record button and waits on RecorderState's status and byte count.
 * It then checks the stored files, their PCM and ProvenanceVerifier's verdict. Other tests cover
 * the level meter falling back after Stop, SpectroEngine's DSP thread count, giving up on a
 * stalled device, and resuming after a detach and reattach.
 */
package com.ixrovik.m500

import android.Manifest
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.ixrovik.m500.prov.ProvenanceVerifier
import com.ixrovik.m500.viz.LevelMeterView
import com.ixrovik.m500.viz.SpectroEngine
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowM500Connection::class])
class RecorderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = TestHost(app)
    private lateinit var usPcm: ByteArray

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO)
        usPcm = host.attachDevice(0.3)
    }

    @After
    fun tearDown() = host.tearDown()

    private fun launch() = host.launch(MainActivity::class.java)

    private fun MainActivity.record() {
        findViewById<Button>(R.id.recordButton).performClick()
        host.waitFor("recording") { RecorderState.status.value == RecorderState.Status.Recording }
    }

    private fun MainActivity.stop() {
        findViewById<Button>(R.id.recordButton).performClick()
        host.waitFor("stop") { RecorderState.status.value == RecorderState.Status.DeviceReady }
    }

    @Test
    fun recordsDeviceAndPhoneMicIntoSignedFiles() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            val mic = tone(48_000, 1_000.0, 1.0)
            var pos = 0
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // 48 kHz mono 16-bit audio is 96 bytes per millisecond, so sleeping sizeInBytes /
                // 96 ms paces reads like a live mic: a 9600-byte read waits 100 ms.
                Thread.sleep(sizeInBytes / 96L)
                // Bytes are copied from the tone in a loop, wrapping at its end; pos carries the
                // offset into the next read.
                for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = mic[(pos + i) % mic.size]
                pos = (pos + sizeInBytes) % mic.size
                return sizeInBytes
            }
        })
        val activity = launch()
        // Turns on the phone mic so a mic file is recorded alongside the device file.
        activity.findViewById<Button>(R.id.micButton).performClick()
        activity.record()
        host.waitFor("the device's PCM") { RecorderState.stats.value.totalBytes == usPcm.size.toLong() }
        // While recording, the status text shows Recording with the new file's name on the next
        // line.
        assertTrue(activity.findViewById<TextView>(R.id.statusText).text.startsWith("Recording\nm500_"))
        activity.findViewById<Button>(R.id.ledButton).performClick()
        host.waitFor("the LED") { M500Device.ledCommands == 1 }
        // The level meter shows the tone, and falls back to the floor frame by frame after Stop.
        val meter = activity.findViewById<LevelMeterView>(R.id.usMeter)
        // The level bar must reach past half the meter's width while the tone plays.
        host.waitFor("the level") { meter.fill() > meter.width / 2 }
        activity.stop()
        var frames = 0
        // After Stop, each round draws the meter and lets 16 ms of main-looper time pass. The loop
        // ends when a draw no longer schedules another, or after 2000 frames; the bar must then be
        // at zero.
        do {
            shadowOf(meter).clearWasInvalidated()
            meter.fill()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        } while (shadowOf(meter).wasInvalidated() && ++frames < 2_000)
        assertEquals(0f, meter.fill())

        val us = RecordingsRepository.query(app).single()
        val mic = us.micSibling!!
        // The mic file takes the device file's name with _mic before .wav.
        assertEquals(us.displayName.removeSuffix(".wav") + "_mic.wav", mic.displayName)
        // The device file's PCM must equal the attached PCM byte for byte.
        assertArrayEquals(usPcm, host.pcm(us.uri))
        assertTrue(host.pcm(mic.uri).isNotEmpty())
        // The device file is verified with the mic file as companion, and the mic file on its own.
        for ((uri, companion) in listOf(us.uri to mic.uri, mic.uri to null)) {
            val result = ProvenanceVerifier.verify(app.contentResolver, uri, companionUri = companion)
            assertTrue(result.checks.toString(), result.ok && result.checks.all { it.passed })
        }
    }

    /** Draws the meter; returns the right edge of its level bar. */
    private fun LevelMeterView.fill(): Float {
        // A Canvas subclass records the right edge of each rounded rectangle drawn; the second one
        // is taken as the level bar.
        val bars = ArrayList<Float>()
        draw(object : Canvas() {
            override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) { bars += rect.right }
        })
        return bars[1]
    }

    @Test
    fun aSpectrogramRestartedAtOnceRunsOneDspThread() {
        fun dspThreads() = Thread.getAllStackTraces().keys.count { it.name == "m500-dsp" && it.isAlive }
        val before = dspThreads()
        // Stopping and at once restarting must not leave the first DSP thread running beside a new
        // one: after 200 ms there is exactly one more m500-dsp thread than before.
        val engine = SpectroEngine()
        engine.start()
        engine.onChunk(usPcm, usPcm.size)
        engine.stop()
        engine.start()
        Thread.sleep(200)
        assertEquals(before + 1, dspThreads())
        engine.stop()
    }

    @Test
    fun aStalledDeviceIsRetriedThenGivenUp() {
        val activity = launch()
        activity.record()
        // The input runs out and reads time out: retry, reopen twice, then give up as lost.
        host.waitFor("give-up", 60_000) { RecorderState.status.value == RecorderState.Status.Error("M500 lost") }
        // The file kept after giving up still holds all of the device's PCM.
        assertArrayEquals(usPcm, host.pcm(RecordingsRepository.query(app).single().uri))
        assertTrue(activity.findViewById<TextView>(R.id.statusText).text.startsWith("Error: M500 lost"))
    }

    @Test
    fun aDetachStopsAndAReattachWithinTheWindowResumes() {
        val activity = launch()
        activity.record()
        host.waitFor("the device's PCM") { RecorderState.stats.value.totalBytes == usPcm.size.toLong() }
        // A detach stops recording back to Idle and keeps the first file.
        M500Device.detach(app)
        host.waitFor("detach stop") { RecorderState.status.value == RecorderState.Status.Idle }
        assertEquals(1, RecordingsRepository.query(app).size)

        M500Device.attach(app)
        // A USB attach intent relaunches MainActivity. Recording resumes into a second file, so
        // two recordings are listed after Stop.
        host.launch(MainActivity::class.java, android.content.Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED))
        host.waitFor("resume") { RecorderState.status.value == RecorderState.Status.Recording }
        activity.stop()
        assertEquals(2, RecordingsRepository.query(app).size)
    }
}
