package com.ixrovik.m500

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import com.ixrovik.m500.viz.OverviewView
import android.provider.MediaStore
import com.ixrovik.m500.prov.KeystoreSigner
import com.ixrovik.m500.prov.RecordingSession
import com.ixrovik.m500.riff.Riff
import java.io.File
import java.time.Duration
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** Plays the system's part in the tests: delivers started services and waits on the app's threads. */
class TestHost(private val app: Application) {
    private val services = HashMap<Class<*>, ServiceController<*>>()
    private val screens = ArrayList<ActivityController<*>>()

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get().also { deliver() }

    /** The player on [uri], once its engine is open. */
    fun player(uri: Uri, name: String, mic: Uri? = null): PlayerActivity {
        val intent = Intent(app, PlayerActivity::class.java).setData(uri).putExtra(PlayerActivity.EXTRA_NAME, name)
        mic?.let { intent.putExtra(PlayerActivity.EXTRA_MIC_URI, it.toString()) }
        return launch(PlayerActivity::class.java, intent).also { p ->
            waitFor("engine") { p.findViewById<Button>(R.id.playPause).isEnabled }
        }
    }

    /** Zooms the player in, once its overview is there. */
    fun zoom(p: PlayerActivity): OverviewView {
        val ov = p.findViewById<OverviewView>(R.id.overview)
        waitFor("overview") { ov.overview != null }
        if (ov.viewMode != OverviewView.Mode.ZOOM) p.findViewById<Button>(R.id.zoomButton).performClick()
        waitFor("zoom") { p.findViewById<Button>(R.id.exportButton).isShown }
        return ov
    }

    /** Zoom, Export, drag across the middle of the view; returns the selection. */
    fun select(p: PlayerActivity): Pair<Long, Long> {
        val ov = zoom(p)
        p.findViewById<Button>(R.id.exportButton).performClick()
        val t = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0.3f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 0.6f)) {
            ov.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x * ov.width, ov.height / 2f, 0))
        }
        return ov.currentSelection()!!
    }

    /** Starts every service intent the app has sent, one instance per service class. */
    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<android.app.Service>
            val controller = services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    /** Closes every screen and service a test opened, so that none plays on into the next. */
    fun tearDown() {
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        services.values.forEach { it.destroy() }
    }

    /** Lets the app run until [done] holds, moving the clock along with real time. */
    fun waitFor(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            deliver()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the app run for [ms] of real time. */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        waitFor("time", ms + 10_000) { System.currentTimeMillis() >= end }
    }

    /** Places a file in Music/M500/ as another app or an earlier session would have. */
    fun insert(name: String, bytes: ByteArray, mime: String = "audio/x-wav", addedSec: Long? = null): Uri {
        val values = android.content.ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, name)
            put(MediaStore.Audio.Media.MIME_TYPE, mime)
            put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/M500/")
        }
        val uri = app.contentResolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        // The media provider sets DATE_ADDED on insert and takes it on update.
        addedSec?.let { app.contentResolver.update(uri, android.content.ContentValues().apply { put(MediaStore.Audio.Media.DATE_ADDED, it) }, null, null) }
        return uri
    }

    /** Plugs the M500 stand-in in, streaming a 40 kHz tone of [seconds]; returns that PCM. */
    fun attachDevice(seconds: Double): ByteArray {
        AndroidKeyStoreStandIn.install()
        RecorderState.status.value = RecorderState.Status.Idle
        val wav = File.createTempFile("m500", ".wav").apply { deleteOnExit() }
        val pcm = tone(500_000, 40_000.0, seconds, file = wav)
        M500Device.input = wav
        M500Device.attach(app)
        return pcm
    }

    /** A recording written and signed by the app's own writer, as the recorder makes them. */
    fun signedRecording(name: String, pcm: ByteArray, rate: Int = 500_000): Uri {
        AndroidKeyStoreStandIn.install()
        val session = RecordingSession(app, KeystoreSigner(app), null)
        val wav = WavFile(app.contentResolver, name, session.newSegmentContext(), rate, 1)
        wav.write(pcm, pcm.size)
        wav.finish()
        return wav.uri
    }

    /** The PCM data of a WAV in MediaStore. */
    fun pcm(uri: Uri): ByteArray {
        val bytes = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val layout = Riff.parse(bytes.size.toLong()) { pos, len -> ByteBuffer.wrap(bytes, pos.toInt(), len).slice() }
        return bytes.copyOfRange(layout.dataOffset.toInt(), (layout.dataOffset + layout.dataSizeBytes).toInt())
    }
}

/** 16-bit mono PCM of a sine; written as a WAV to [file] when one is given. */
fun tone(rate: Int, hz: Double, seconds: Double, amplitude: Int = 8000, file: File? = null): ByteArray {
    val n = (rate * seconds).toInt()
    val b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until n) b.putShort((amplitude * sin(2 * PI * hz * i / rate)).toInt().toShort())
    val pcm = b.array()
    file?.writeBytes(WavHeader.build(pcm.size, rate, 1) + pcm)
    return pcm
}
