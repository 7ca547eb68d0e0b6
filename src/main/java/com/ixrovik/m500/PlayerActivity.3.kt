/*
 * Connects the player screen's sliders and buttons to the shared PlayerState and to an optional
 * PlaybackEngine. Each control handler writes the new value into PlayerState first, passes it to
 * the engine if one exists, and then restyles the affected buttons. Speed and heterodyne mode are
 * coupled on 500 kHz files: a stretched speed forces expansion mode, and engaging heterodyne first
 * resets the divisor to 1. The spectrogram can show either of two per-source Overview objects, and
 * swapping between them carries the time window across and re-clamps the frequency axis. Zoom mode
 * shows the band bar and the auto-contrast button, and asks for a tile of the current viewport.
 */
package com.ixrovik.m500

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import com.ixrovik.m500.player.Overview
import com.ixrovik.m500.player.PlaybackEngine
import com.ixrovik.m500.player.PlayerMode
import com.ixrovik.m500.player.PlayerState
import com.ixrovik.m500.player.SpeedMap
import com.ixrovik.m500.player.StreamSel
import com.ixrovik.m500.viz.BandBar
import com.ixrovik.m500.viz.OverviewView
import com.ixrovik.m500.viz.ViewportMath
import kotlin.math.roundToInt

/**
 * All view fields are lateinit, so setupControls and every handler that touches a view must run
 * only after those fields are assigned.
 */
class PlayerActivity : Activity() {

    // --- engine + views + state ---
    private lateinit var aButton: Button
    private lateinit var autoButton: Button
    /**
     * Flipped and saved under "zoomAutoContrast" by onAutoPressed; updateAutoStyle colours the
     * auto button from this value.
     */
    private var autoContrast: Boolean = false
    private lateinit var bButton: Button
    private lateinit var clearButton: Button
    private lateinit var exportButton: Button
    private lateinit var gainSeek: SeekBar
    private lateinit var hetButton: Button
    private lateinit var normButton: Button
    private lateinit var playPause: Button
    private lateinit var skipBack: Button
    private lateinit var skipFwd: Button
    private lateinit var speedSeek: SeekBar
    private lateinit var srcButton: Button
    private lateinit var streamBothButton: Button
    private lateinit var streamMicButton: Button
    private lateinit var streamUsButton: Button
    private lateinit var zoomButton: Button
    /**
     * Every call on the engine goes through engine?, so with no engine the controls still update
     * PlayerState and the engine call is skipped.
     */
    private var engine: PlaybackEngine? = null

    private lateinit var overview: OverviewView
    private lateinit var bandBar: BandBar

    /**
     * Mode switching in applyDivisor and onHetPressed happens only when this equals 500_000; any
     * other rate leaves the mode untouched.
     */
    private var primaryRate: Int = 500_000

    // Per-source Overview objects and the currently displayed source.
    private var usOverview: Overview? = null
    private var micOverview: Overview? = null
    /**
     * Only ever US or MIC, set through applySpectraSource; this is separate from
     * PlayerState.streamSel, which picks the audio stream.
     */
    private var displayedSource: StreamSel = StreamSel.US

    private fun setupControls() {
        // SpeedMap converts between the 0..1000 slider scale and the integer divisor in both
        // directions.
        speedSeek.max = 1000
        speedSeek.progress =
            SpeedMap.progressForDivisor(PlayerState.speedDivisor.value)
        updateSpeedLabel(PlayerState.speedDivisor.value)
        speedSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                val divisor = SpeedMap.divisorForProgress(progress)
                // Label always tracks position so the user sees the exact stop they're on.
                updateSpeedLabel(divisor)
                if (fromUser) applyDivisor(divisor)  // programmatic syncs only update the label
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })

        gainSeek.max = 36   // maps progress 0..36 → −12..+24 dB via progress−12dB
        // The stored gain is rounded, shifted by 12 and clamped to the slider range; for example,
        // 30.4 dB rounds to 30, becomes 42 and is clamped to 36, which shows as +24 dB.
        gainSeek.progress = (
                PlayerState.gainDb.value.roundToInt() + 12
                ).coerceIn(0, gainSeek.max)
        updateGainLabel(PlayerState.gainDb.value.roundToInt())
        gainSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                val db = progress - 12
                updateGainLabel(db)
                // When progress is set in code, only the label changes, so state is not written
                // back and the engine is not called.
                if (!fromUser) return
                PlayerState.gainDb.value = db.toFloat()
                engine?.setGainDb(db)
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
        playPause.setOnClickListener {
            // With no engine, a tap does nothing at all, including not starting the hold service.
            engine?.let {
                if (PlayerState.position.value.playing) it.pause()
                else {
                    // The counter is bumped before play and sent with the service intent, so each
                    // start carries a number that differs from every earlier one.
                    PlaybackHold.generation = PlaybackHold.generation + 1L
                    PlaybackHold.active = true
                    it.play()
                    startForegroundService(
                        Intent(this, PlaybackHoldService::class.java)
                            .setAction("com.ixrovik.m500.action.PLAYBACK_START")
                            .putExtra("com.ixrovik.m500.extra.PLAYBACK_GEN", PlaybackHold.generation)
                    )
                }
            }
        }
        skipBack.setOnClickListener { skipBySeconds(-5) }
        skipFwd.setOnClickListener { skipBySeconds(+5) }
        normButton.setOnClickListener {
            val on = !PlayerState.normalize.value
            PlayerState.normalize.value = on
            engine?.setNormalize(on)
            updateNormStyle()
        }
        hetButton.setOnClickListener { onHetPressed() }
        // A and B take the current file sample; Clear nulls both. Each of the three handlers then
        // calls applyLoop to act on the new pair.
        aButton.setOnClickListener { PlayerState.loopA.value = PlayerState.position.value.fileSample; applyLoop() }
        bButton.setOnClickListener { PlayerState.loopB.value = PlayerState.position.value.fileSample; applyLoop() }
        clearButton.setOnClickListener { PlayerState.loopA.value = null; PlayerState.loopB.value = null; applyLoop() }

        updateHetStyle()
        updateNormStyle()
        updateAutoStyle()
        updateSpeedHint()
    }

    // Apply a new divisor end-to-end: clamps it, pushes it to state and engine, and leaves HET when stretching.
    // Called by the speed slider on user drags and by onHetPressed.
    private fun applyDivisor(d: Int) {
        // Out-of-range input is clamped rather than rejected: 80 becomes 50 and 0 becomes 1.
        val clamped = d.coerceIn(1, 50)
        PlayerState.speedDivisor.value = clamped
        engine?.setSpeedDivisor(clamped)

        // Decode-path switching only applies to primary-rate files: a stretched speed drops HET for EXP.
        if (primaryRate == 500_000) {
            // For example, divisor 2 while in heterodyne switches to expansion, while divisor 1
            // leaves the mode as it is.
            if (clamped >= 2 && PlayerState.mode.value == PlayerMode.HETERODYNE) {
                setEngineMode(PlayerMode.EXPANSION)
            }
        }
        updateSpeedLabel(clamped)
        updateHetStyle()
        updateSpeedHint()
        // The divisor changes the time mapping; re-render the playhead and loop markers.
        renderPosition(PlayerState.position.value)
        refreshSelectionLabel()
    }

    // Toggle heterodyne. Engaging it while stretched first drops playback back to 1x;
    // tapping again while active falls back to expansion.
    private fun onHetPressed() {
        if (primaryRate != 500_000) return  // non-primary-rate file: no mode switching
        val goingActive = PlayerState.mode.value != PlayerMode.HETERODYNE
        if (!goingActive) {
            setEngineMode(PlayerMode.EXPANSION)
        } else if (PlayerState.speedDivisor.value >= 2) {
            // Stretched: return to 1x first, then engage HET.
            speedSeek.progress = SpeedMap.progressForDivisor(1)
            applyDivisor(1)
            // Heterodyne is set only after the divisor is 1, so applyDivisor's stretched-speed
            // check never sees heterodyne together with a divisor of 2 or more.
            setEngineMode(PlayerMode.HETERODYNE)
        } else {
            setEngineMode(PlayerMode.HETERODYNE)  // at 1x: switch directly
        }
        updateHetStyle()
        updateSpeedHint()
    }

    // Switch the decode path. Length (d) is unchanged; only how a block is synthesized.
    private fun setEngineMode(m: PlayerMode) {
        PlayerState.mode.value = m
        engine?.setMode(m)
        refreshSelectionLabel()
    }

    // Select us/mic/both: state and engine switch only.
    private fun setStreamSel(s: StreamSel) {
        PlayerState.streamSel.value = s
        engine?.setStreamSel(s)
        updateStreamStyle()
    }

    private fun updateStreamStyle() {
        val s = PlayerState.streamSel.value
        // The selected stream's button gets gold and the other two get the shared unselected
        // colour; exactly one button matches at a time.
        val gold = 0xFFFC8961.toInt()
        streamUsButton.setTextColor(if (s == StreamSel.US) gold else 0xFF888888.toInt())
        streamMicButton.setTextColor(if (s == StreamSel.MIC) gold else 0xFF888888.toInt())
        streamBothButton.setTextColor(if (s == StreamSel.BOTH) gold else 0xFF888888.toInt())
    }

    private fun toggleSrc() {
        // Any value other than MIC flips to MIC, so the toggle alternates between the two display
        // sources.
        val next = if (displayedSource == StreamSel.MIC) StreamSel.US else StreamSel.MIC
        applySpectraSource(next)
    }

    /** Swap the displayed Overview to [src], carrying the time window across. No-op if already
     *  displaying [src]; shows a toast if the spectra for [src] are not available yet. */
    private fun applySpectraSource(src: StreamSel) {
        if (src == displayedSource) return
        val ov = if (src == StreamSel.MIC) micOverview else usOverview
        if (ov == null) { toast(getString(R.string.spectra_scanning)); return }
        exitSelectionMode()
        // Convert the old source's time window before flipping displayedSource.
        val oldSrc = displayedSource
        val vpOld = overview.currentViewport()
        val newT0 = convertTime(vpOld.t0, oldSrc, src)
        // This keeps the window at least one unit wide: if both ends convert to 100, t1 becomes
        // 101.
        val newT1 = convertTime(vpOld.t1, oldSrc, src).coerceAtLeast(newT0 + 1)
        displayedSource = src
        PlayerState.spectraSource.value = src
        overview.setOverview(ov)  // swap first, then fit the viewport to the new source
        // Re-clamp the frequency axis to the new source's Nyquist.
        val nyq = ov.sampleRate / 2.0
        val vp = ViewportMath.reclampFreq(
            ViewportMath.Viewport(newT0, newT1, vpOld.f0, vpOld.f1), nyq)
        overview.setViewport(vp.t0, vp.t1, vp.f0, vp.f1)
        // The band bar is given the re-clamped range, not the old one, so it matches the viewport
        // that was just set.
        bandBar.setFreqRange(vp.f0, vp.f1)
        overview.clearZoomTile()
        // Re-place the playhead and loop markers on the new source's timeline.
        overview.setPlayheadFraction(displayFraction(PlayerState.position.value.fileSample))
        overview.setMarkerA(displayFractionOrNull(PlayerState.loopA.value))
        overview.setMarkerB(displayFractionOrNull(PlayerState.loopB.value))
        updateSrcStyle()
        updateSpeedHint()
        renderBandState()
        renderTags()
        // A new tile is requested only in zoom mode; in scrub mode no tile is shown after the
        // earlier clearZoomTile.
        if (overview.viewMode == OverviewView.Mode.ZOOM) requestTile(overview.currentViewport())
    }

    private fun updateSrcStyle() {
        srcButton.text = getString(
            if (displayedSource == StreamSel.MIC) R.string.src_toggle_mic
            else R.string.src_toggle_us
        )
        srcButton.setTextColor(if (displayedSource == StreamSel.MIC) 0xFF00E5FF.toInt() else 0xFF888888.toInt())
    }

    // ---- zoom / auto-contrast ----

    private fun toggleZoom() {
        val entering = overview.viewMode != OverviewView.Mode.ZOOM
        // Zoom and scrub are the only two modes, so each press moves to the other one.
        overview.viewMode = if (entering) OverviewView.Mode.ZOOM else OverviewView.Mode.SCRUB
        updateZoomStyle()
        bandBar.visibility = if (entering) View.VISIBLE else View.GONE
        autoButton.visibility = if (entering) View.VISIBLE else View.GONE
        // Export shows only in zoom mode and only when no selection is in progress.
        exportButton.visibility = if (entering && !overview.selectionMode) View.VISIBLE else View.GONE
        if (entering) {
            val vp = overview.currentViewport()
            bandBar.setFreqRange(vp.f0, vp.f1)
            renderBandState()
            // Deferred until the view has handled pending layout, so the viewport is current.
            overview.post { if (overview.viewMode == OverviewView.Mode.ZOOM) requestTile(overview.currentViewport()) }
        } else {
            // Leaving zoom also ends any selection and drops the zoom tile, so neither carries
            // over into scrub mode.
            exitSelectionMode()
            overview.clearZoomTile()
        }
    }

    private fun updateZoomStyle() {
        val on = overview.viewMode == OverviewView.Mode.ZOOM
        val gold = 0xFFFC8961.toInt()
        zoomButton.setTextColor(if (on) gold else 0xFF888888.toInt())
        zoomButton.text = getString(if (on) R.string.zoom_exit else R.string.zoom_toggle)
    }

    private fun onAutoPressed() {
        autoContrast = !autoContrast
        // apply() saves the setting in the background without waiting; the setting lives in the
        // private "m500" preferences file.
        getSharedPreferences("m500", MODE_PRIVATE).edit()
            .putBoolean("zoomAutoContrast", autoContrast).apply()
        updateAutoStyle()
        // Outside zoom mode the new setting is only stored; in zoom mode the current viewport's
        // tile is requested again.
        if (overview.viewMode == OverviewView.Mode.ZOOM) requestTile(overview.currentViewport())
    }

    private fun updateAutoStyle() {
        autoButton.setTextColor(if (autoContrast) 0xFFFC8961.toInt() else 0xFF888888.toInt())
    }
}
