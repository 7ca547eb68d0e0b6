package com.ixrovik.m500

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.ixrovik.m500.player.Overview
import com.ixrovik.m500.player.PlaybackEngine
import com.ixrovik.m500.player.PlayerMode
import com.ixrovik.m500.player.PlayerState
import com.ixrovik.m500.player.SkipMath
import com.ixrovik.m500.player.StreamSel
import com.ixrovik.m500.player.SyncOffset
import com.ixrovik.m500.viz.BandBar
import com.ixrovik.m500.viz.FollowMath
import com.ixrovik.m500.viz.OverviewView
import com.ixrovik.m500.viz.SpectroTiler
import com.ixrovik.m500.viz.ViewportMath
import com.ixrovik.m500.viz.WaveformView
import java.util.Locale
import kotlin.math.roundToInt

class PlayerActivity : Activity() {

    companion object

    private lateinit var aButton: Button
    private lateinit var autoButton: Button
    private lateinit var bButton: Button
    private lateinit var bandBar: BandBar
    private lateinit var clearButton: Button
    private var engine: PlaybackEngine? = null
    private lateinit var exportButton: Button
    private var fileUri: Uri? = null
    private lateinit var gainLabel: TextView
    private lateinit var gainSeek: SeekBar
    private lateinit var hetButton: Button

    // The mic stream's URI (null when there is no mic stream) and its offset in mic frames
    // at US sample 0.
    private var micUri: Uri? = null
    private var micOffsetFrames: Double = 0.0
    private var micOverview: Overview? = null

    // A SpectroTiler per source, created on first request and reused after. A failure is
    // remembered per source so it doesn't re-toast every render.
    private var usTiler: SpectroTiler? = null
    private var usTilerFailed = false
    private var micTiler: SpectroTiler? = null
    private var micTilerFailed = false

    private lateinit var normButton: Button
    internal lateinit var overview: OverviewView

    // `tileSeq` tags each tile request so a tile that lands late can be dropped as stale.
    private var tileSeq = 0L
    private var pendingViewport: ViewportMath.Viewport? = null

    private lateinit var playPause: Button
    private lateinit var skipBack: Button
    private lateinit var skipFwd: Button
    private lateinit var speedHint: TextView
    private lateinit var speedLabel: TextView
    private lateinit var speedSeek: SeekBar
    private lateinit var srcButton: Button
    private lateinit var streamBothButton: Button
    private lateinit var streamMicButton: Button
    private lateinit var streamUsButton: Button
    private lateinit var waveform: WaveformView
    private lateinit var zoomButton: Button

    private var totalSamples = 0L

    private var primaryRate = 500_000

    private var displayedSource: StreamSel = StreamSel.US

    private val throttleHandler = Handler(Looper.getMainLooper())

    // Fires the last viewport request held back by the throttle.
    private val trailingRequest = Runnable {
        pendingViewport?.let { vp ->
            pendingViewport = null
            requestTile(vp)
        }
    }

    // The target of the last skip and when it happened.
    private var skipTargetSample = -1L
    private var skipAtMs = 0L

    private fun tilerFor(src: StreamSel): SpectroTiler? {
        if (src == StreamSel.MIC) {
            val u = micUri ?: return null
            if (micTiler == null && !micTilerFailed) {
                val tiler = makeTiler(u, StreamSel.MIC)
                if (tiler == null) micTilerFailed = true
                micTiler = tiler
            }
            return micTiler
        } else {
            val u = fileUri ?: return null
            if (usTiler == null && !usTilerFailed) {
                val tiler = makeTiler(u, StreamSel.US)
                if (tiler == null) usTilerFailed = true
                usTiler = tiler
            }
            return usTiler
        }
    }

    private fun makeTiler(u: Uri, src: StreamSel): SpectroTiler? {
        val result = runCatching {
            SpectroTiler(contentResolver, u) { res -> onTileReady(src, res) }
        }
        if (result.exceptionOrNull() != null) {
            toast(getString(R.string.lib_read_failed))
            return null
        }
        return result.getOrNull()
    }

    private fun onTileReady(src: StreamSel, res: SpectroTiler.TileResult) {
        if (isFinishing) return
        if (src == displayedSource && res.seq == tileSeq) {
            if (overview.viewMode == OverviewView.Mode.ZOOM) {
                overview.setZoomTile(res.bitmap, res.t0, res.t1, res.f0Hz, res.f1Hz, res.dbMin, res.dbMax)
            }
        }
    }

    private fun convertTime(t: Long, from: StreamSel, to: StreamSel): Long {
        if (from == to) return t
        return if (to == StreamSel.MIC) {
            SyncOffset.micFrameFor(t, micOffsetFrames)
        } else {
            Math.round((t - micOffsetFrames) * primaryRate / 48000.0)
        }
    }

    private fun applyLoop() {
        engine?.setLoop(PlayerState.loopA.value, PlayerState.loopB.value)
    }

    private fun seekToFraction(frac: Float) {
        seekToUsSample((frac.coerceIn(0f, 1f) * totalSamples).toLong())
    }

    private fun seekToUsSample(sample: Long) {
        val s = sample.coerceIn(0L, totalSamples)
        engine?.seekToSample(s)
        overview.setPlayheadFraction(displayFraction(s))
        waveform.setPlayheadFraction(if (totalSamples > 0L) s.toFloat() / totalSamples else 0f)
    }

    private fun displayFraction(usSample: Long): Float {
        val mic = micOverview
        return if (displayedSource == StreamSel.MIC && mic != null && mic.totalSamples > 0L) {
            (SyncOffset.micFrameFor(usSample, micOffsetFrames).toFloat() / mic.totalSamples).coerceIn(0f, 1f)
        } else if (totalSamples > 0L) {
            (usSample.toFloat() / totalSamples).coerceIn(0f, 1f)
        } else {
            0f
        }
    }

    internal fun displayFractionOrNull(usSample: Long?): Float? = usSample?.let { displayFraction(it) }

    private fun usSampleOfDisplayFraction(frac: Float): Long {
        val mic = micOverview
        return if (displayedSource == StreamSel.MIC && mic != null && mic.totalSamples > 0L) {
            val micFrame = (frac.coerceIn(0f, 1f) * mic.totalSamples).toDouble()
            Math.round((micFrame - micOffsetFrames) * primaryRate / 48000.0).coerceIn(0L, totalSamples)
        } else {
            (frac.coerceIn(0f, 1f) * totalSamples).toLong()
        }
    }

    private fun skipBySeconds(seconds: Int) {
        if (engine == null) return
        val target = PlayerState.position.value.fileSample +
            SkipMath.deltaSamples(seconds, primaryRate, PlayerState.speedDivisor.value)
        seekToUsSample(target)
        val coerced = target.coerceIn(0L, totalSamples)
        skipTargetSample = coerced
        skipAtMs = SystemClock.uptimeMillis()
        if (overview.viewMode != OverviewView.Mode.ZOOM) return
        if (overview.selectionMode || overview.isGestureActive) return
        val ov = displayedOverview() ?: return
        val s = convertTime(coerced, StreamSel.US, displayedSource)
        val vp = overview.currentViewport()
        // Only follow when the target has left the visible window.
        if (s in vp.t0..vp.t1) return
        val next = FollowMath.center(vp, s, ov.totalSamples, ov.sampleRate / 2.0)
        if (next == vp) return
        throttleHandler.removeCallbacks(trailingRequest)
        pendingViewport = null
        overview.setViewport(next.t0, next.t1, next.f0, next.f1)
        bandBar.setFreqRange(next.f0, next.f1)
        requestTile(next)
    }

    private fun setControlsEnabled(enabled: Boolean) {
        val views = arrayOf<View>(
            skipBack, playPause, skipFwd, speedSeek, gainSeek, normButton, hetButton,
            aButton, bButton, clearButton, srcButton, zoomButton, autoButton, exportButton,
            streamUsButton, streamMicButton, streamBothButton
        )
        for (v in views) v.isEnabled = enabled
    }

    private fun updateSpeedLabel(divisor: Int) {
        speedLabel.text = if (divisor == 1) getString(R.string.realtime_tag) else "\u00f7$divisor"
    }

    internal fun updateSpeedHint() {
        val div = PlayerState.speedDivisor.value
        speedHint.text = if (primaryRate != 500_000) {
            "0\u201324 kHz"
        } else if (div == 1) {
            if (PlayerState.mode.value == PlayerMode.HETERODYNE) {
                val lo = PlayerState.heterodyneHz.value
                String.format(
                    Locale.US, "%d\u2013%d kHz",
                    ((lo - 24000f) / 1000f).roundToInt().coerceAtLeast(0),
                    ((24000f + lo) / 1000f).roundToInt()
                )
            } else {
                getString(R.string.realtime_hint_direct)
            }
        } else if (displayedSource == StreamSel.MIC) {
            "0\u201324 kHz"
        } else {
            "0\u2013${minOf(250, div * 24)} kHz"
        }
    }

    private fun updateGainLabel(db: Int) {
        gainLabel.text = if (db == 0) "0 dB" else String.format(Locale.US, "%+d dB", db)
    }

    private fun updateNormStyle() {
        normButton.setTextColor(if (PlayerState.normalize.value) 0xFFFC8961.toInt() else 0xFF888888.toInt())
    }

    private fun updateHetStyle() {
        val on = PlayerState.mode.value == PlayerMode.HETERODYNE
        hetButton.setTextColor(if (on) 0xFF00E5FF.toInt() else 0xFF888888.toInt())
        overview.setHeterodyneEnabled(on && primaryRate == 500_000)
        hetButton.alpha = if (!on && PlayerState.speedDivisor.value >= 2) 0.4f else 1f
    }
}
