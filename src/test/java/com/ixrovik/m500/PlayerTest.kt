package com.ixrovik.m500

import android.content.Intent
import android.widget.Button
import com.ixrovik.m500.player.PlayerState
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPcmAudioTrack::class])
class PlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = TestHost(app)

    /** Goertzel power of [hz] in the left channel of 48 kHz stereo [pcm]. */
    private fun power(pcm: ShortArray, hz: Double): Double {
        val k = 2 * cos(2 * PI * hz / 48_000)
        var s1 = 0.0; var s2 = 0.0
        for (i in 0 until pcm.size / 2) { val s0 = pcm[2 * i] + k * s1 - s2; s2 = s1; s1 = s0 }
        return sqrt(s1 * s1 + s2 * s2 - k * s1 * s2) / (pcm.size / 2)
    }

    @Test
    fun playsTheToneTimeExpandedByTheDivisor() {
        val wav = WavHeader.build(0, 500_000, 1).let { h -> tone(500_000, 40_000.0, 0.5) }
        val uri = host.insert("m500_t.wav", WavHeader.build(wav.size, 500_000, 1) + wav)
        PlayerState.speedDivisor.value = 10
        val activity = Robolectric.buildActivity(PlayerActivity::class.java,
            Intent(app, PlayerActivity::class.java).setData(uri).putExtra(PlayerActivity.EXTRA_NAME, "m500_t.wav")).setup().get()
        host.waitFor("engine") { activity.findViewById<Button>(R.id.playPause).isEnabled }
        ShadowPcmAudioTrack.takePlayed()
        activity.findViewById<Button>(R.id.playPause).performClick()
        Thread.sleep(500)
        val played = ShadowPcmAudioTrack.takePlayed()
        assertTrue("played ${played.size}", played.size > 9600)
        val p4 = power(played, 4_000.0)
        assertTrue("4 kHz $p4 vs 40 kHz ${power(played, 1_000.0)}", p4 > 10 * power(played, 1_000.0))
    }
}
