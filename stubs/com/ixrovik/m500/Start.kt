/*
 * Stand-in for the phone's launcher, the program's start here: `mvn test -Dtest=Start
 * -Dm500.input=FILE.wav` runs MainActivity in Robolectric with the M500 stand-in attached
 * (streaming FILE.wav once recording starts), the Android Keystore stand-in installed and the
 * permissions granted, and writes what the screen shows to target/start/: its visible texts
 * (screen.txt, also printed) and a picture of the window (screen.png).
 */
package com.ixrovik.m500

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowM500Connection::class], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        M500Device.attach(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The system starts the service the activity asked for.
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(RecordingService::class.java, it).create().startCommand(0, 1) }
        repeat(50) { if (RecorderState.status.value == RecorderState.Status.Idle) Thread.sleep(20) }
        shadowOf(activity.mainLooper).idle()

        val root = activity.window.decorView
        val texts = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        val out = File("target/start").apply { mkdirs() }
        File(out, "screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println(texts.joinToString("\n"))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
