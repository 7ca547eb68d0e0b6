/*
 * Plays back a recording and keeps its views in sync with shared playback state. On start it
 * collects the PlayerState flows on a main-thread scope and pushes each value into the overview,
 * waveform and transport views. On stop it cancels that scope. PlaybackHold decides whether
 * leaving the screen pauses the engine and whether destroying the activity stops the hold service.
 * Positions arrive as file samples and become clocks through primaryRate, with the speed divisor
 * scaling them to session time.
 */
package com.ixrovik.m500

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.ixrovik.m500.player.PlaybackControl
import com.ixrovik.m500.player.PlaybackEngine
import com.ixrovik.m500.player.PlayerState
import com.ixrovik.m500.viz.OverviewView
import com.ixrovik.m500.viz.SpectroTiler
import com.ixrovik.m500.viz.WaveformView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PlayerActivity : Activity() {

    companion object

    private var engine: PlaybackEngine? = null
    private var scope: CoroutineScope? = null
    private lateinit var overview: OverviewView
    private lateinit var waveform: WaveformView
    private lateinit var transportPrimary: TextView
    private lateinit var transportSecondary: TextView
    private lateinit var playPause: Button
    private var usTiler: SpectroTiler? = null
    private var micTiler: SpectroTiler? = null

    private var primaryRate = 500_000
    private var totalSamples = 0L
    private var fileUri: Uri? = null

    private val throttleHandler = Handler(Looper.getMainLooper())
    private val trailingRequest: Runnable

    override fun onStart() {
        super.onStart()
        // A new scope is built on every start because onStop cancels the previous one.
        // SupervisorJob keeps one failing collector from cancelling the others, and the Main
        // dispatcher lets collectors touch views directly.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope = s
        s.launch { PlayerState.position.collect { renderPosition(it) } }
        s.launch { PlayerState.scanProgress.collect { overview.setScanProgress(it) } }
        s.launch { PlayerState.lastClipAtMs.collect { ms -> overview.setLastClipFractionAt(displayFraction(ms)) } }
        s.launch { PlayerState.heterodyneHz.collect { waveform.setHeterodyneHz(it) } }
        // A negative stored value means the marker is unset, so null is passed to clear it; set
        // values are multiplied by 1,000 before displayFraction.
        s.launch { PlayerState.loopA.collect { ms -> overview.setLoopA(ms.takeIf { it >= 0L }?.let { displayFraction(it * 1_000L) }) } }
        s.launch { PlayerState.loopB.collect { ms -> overview.setLoopB(ms.takeIf { it >= 0L }?.let { displayFraction(it * 1_000L) }) } }
        s.launch { PlayerState.bandUs.collect { lh -> overview.setFocusLockulo(lh.lo, lh.hi) } }
        s.launch { PlayerState.bandMic.collect { lh -> overview.setFocusLockulo(lh.lo, lh.hi) } }
    }

    override fun onStop() {
        scope?.cancel()
        scope = null
        // While a hold is active, playback keeps running after the activity leaves the screen.
        if (!PlaybackHold.active) {
            engine?.pause()
        }
        super.onStop()
    }

    /** Finishes with a notice when the recording can no longer be opened. */
    override fun onResume() {
        super.onResume()
        val u = fileUri ?: return
        // A thrown exception and a null descriptor both count as a missing recording; a descriptor
        // that opens is closed at once by use.
        val exists = runCatching {
            contentResolver.openFileDescriptor(u, "r")?.use { true } ?: false
        }.getOrDefault(false)
        if (!exists) {
            toast(getString(R.string.player_gone))
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for this request code are forwarded to NoteConsentBridge.
        if (requestCode == 7) {
            NoteConsentBridge.onResult(resultCode)
        }
    }

    override fun onDestroy() {
        throttleHandler.removeCallbacks(trailingRequest)
        usTiler?.close()
        usTiler = null
        micTiler?.close()
        micTiler = null
        // Only tear down the hold when no controller is registered or it is
        // this activity's own engine.
        val registered: PlaybackControl? = PlaybackHold.controller
        // The engine is released only after this check, because the check compares the registered
        // controller with this activity's engine by identity.
        if (registered == null || registered === engine) {
            PlaybackHold.active = false
            PlaybackHold.controller = null
            stopService(Intent(this, PlaybackHoldService::class.java))
        }
        engine?.release()
        engine = null
        super.onDestroy()
    }

    private fun renderPosition(p: PlayerState.Position) {
        overview.setPlayheadFraction(displayFraction(p.fileSample))
        waveform.setPlayheadFraction(p.fraction)
        playPause.setText(if (p.playing) R.string.pause else R.string.play)
        // The screen stays on only while playing, and the flag is cleared on every paused position
        // update.
        if (p.playing) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // Speed-aware clocks: real session time = file time × divisor.
        val div = PlayerState.speedDivisor.value
        // At primaryRate 500,000, fileSample 1,000,000 gives fileSec 2.0; with a divisor of 10 the
        // primary clock shows 20 s of session time.
        val fileSec = p.fileSample.toDouble() / primaryRate
        // When the position reports no total (zero or less), the activity's own totalSamples is
        // used instead.
        val totalSec = (if (p.totalSamples > 0L) p.totalSamples else totalSamples)
            .toDouble() / primaryRate
        transportPrimary.text = clock(fileSec * div) + " / " + clock(totalSec * div)
        transportSecondary.text = "file " + clock(fileSec) + " / " + clock(totalSec)

        maybeFollowPlayhead(p)
    }
}
