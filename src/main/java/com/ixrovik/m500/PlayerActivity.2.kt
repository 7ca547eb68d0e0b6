/*
 * Opens a recording in a playback engine off the UI thread, then wires the player screen to it. A
 * MIC stream can be paired with the recording and aligned by an offset read from both files'
 * provenance manifests. Once the engine is delivered on the UI thread, it is published to
 * PlaybackHold and settings that survive from PlayerState are copied onto it. Overviews are then
 * loaded from cache or scanned on a second thread, US first and MIC second, and each is handed to
 * the views and the engine. View callbacks turn gestures into seeks, loop markers, heterodyne
 * tuning and band changes for whichever source is displayed.
 */
package com.ixrovik.m500

import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ixrovik.m500.player.Overview
import com.ixrovik.m500.player.OverviewScanner
import com.ixrovik.m500.player.PlaybackControl
import com.ixrovik.m500.player.PlaybackEngine
import com.ixrovik.m500.player.PlayerMode
import com.ixrovik.m500.player.PlayerState
import com.ixrovik.m500.player.StreamSel
import com.ixrovik.m500.player.SyncOffset
import com.ixrovik.m500.prov.ProvenanceJson
import com.ixrovik.m500.prov.ProvenanceVerifier
import com.ixrovik.m500.viz.BandBar
import com.ixrovik.m500.viz.OverviewView
import com.ixrovik.m500.viz.WaveformView

class PlayerActivity : Activity() {

    companion object

    /**
     * Null until the background open delivers, so callbacks that use `engine?.` do nothing before
     * loading finishes or after a failed open.
     */
    private var engine: PlaybackEngine? = null

    /** Source currently shown in the overview view. */
    private var displayedSource: StreamSel = StreamSel.US
    /**
     * Source whose band the chip currently describes; while null, tapping the chip clears nothing.
     */
    private var chipShows: StreamSel? = null
    private var totalSamples: Long = 0L
    /**
     * Starts at 500000 and is overwritten from the engine after opening; it sets the duration
     * divisor and whether heterodyne is offered.
     */
    private var primaryRate: Int = 500000
    private var dateModified: Long = 0
    private var usOverview: Overview? = null

    private lateinit var playerName: TextView
    private lateinit var playerDuration: TextView
    lateinit var overview: OverviewView
    private lateinit var waveform: WaveformView

    private lateinit var exportButton: Button
    private lateinit var selCancelButton: Button
    private lateinit var selSaveButton: Button
    private lateinit var selTagButton: Button
    private lateinit var tagChip: TextView
    private lateinit var streamRow: LinearLayout
    private lateinit var streamUsButton: Button
    private lateinit var streamMicButton: Button
    private lateinit var streamBothButton: Button
    private lateinit var srcButton: Button
    private lateinit var zoomButton: Button
    private lateinit var autoButton: Button
    private lateinit var hetRow: LinearLayout
    private lateinit var bandBar: BandBar
    private lateinit var bandChip: TextView
    private lateinit var normButton: Button

    private var micOverview: Overview? = null
    private var micUri: Uri? = null
    private var micDateModified: Long = 0L
    private var micOffsetFrames: Double = 0.0

    private fun openEngine(uri: Uri) {
        // FLAC clips, by name or by MIME type, are rejected up front.
        val name = playerName.text?.toString().orEmpty()
        // The name check reads whatever playerName shows, so the title must be set before this
        // runs; a failing getType lookup counts as not FLAC.
        val isFlac = name.endsWith(".flac", ignoreCase = true) ||
            runCatching { contentResolver.getType(uri) }.getOrNull() == "audio/flac"
        if (isFlac) {
            toast(getString(R.string.player_flac_clip))
            finish()
            return
        }

        // Open off the UI thread; if the activity finishes before delivery,
        // release what was opened so nothing leaks.
        val micSnapshot = micUri
        // micUri is captured beforehand so the worker uses the value at call time even if the
        // field changes later.
        Thread({
            // Sync offset between the two streams; 0 without a MIC stream.
            val offsetFrames = if (micSnapshot != null) computeSyncOffset(uri, micSnapshot) else 0.0
            val opened = runCatching {
                PlaybackEngine(contentResolver, uri, micSnapshot, offsetFrames)
            }
            runOnUiThread {
                val newEngine = opened.getOrNull()
                // If the activity is finishing, an engine that opened anyway is released here
                // instead of being stored.
                if (isFinishing) {
                    newEngine?.release()
                    return@runOnUiThread
                }
                if (newEngine == null) {
                    // An IllegalArgumentException gets the stereo-clip message.
                    val msgRes = if (opened.exceptionOrNull()
                            is IllegalArgumentException
                    ) R.string.player_stereo_clip else R.string.player_open_failed
                    toast(getString(msgRes))
                    finish()
                    return@runOnUiThread
                }
                engine = newEngine
                // These fields are copied before any UI setup because setupDualStreamUi and the
                // duration label read them.
                totalSamples = newEngine.totalSamples
                primaryRate = newEngine.primaryRate
                micOffsetFrames = offsetFrames
                // Publish the loaded transport to the process-wide holder.
                PlaybackHold.controller = newEngine as PlaybackControl
                PlaybackHold.title = playerName.text?.toString()?.takeIf { it.isNotEmpty() }
                // Fresh engine: reset the transport state.
                PlayerState.resetTransport(totalSamples)
                // For example, 1,000,000 samples at 500000 Hz gives 2.0 seconds for clock.
                playerDuration.text = clock(totalSamples.toDouble() / primaryRate)

                setupControls()
                setControlsEnabled(true)
                // Normalize stays disabled until the US overview arrives; onUsOverviewReady
                // enables it again.
                normButton.isEnabled = false
                // Heterodyne needs the 500 kHz stream; fall back to expansion
                // otherwise.
                if (newEngine.primaryRate != 500000 &&
                    PlayerState.mode.value == PlayerMode.HETERODYNE
                ) {
                    PlayerState.mode.value = PlayerMode.EXPANSION
                }
                // Publish surviving settings to the fresh engine.
                newEngine.speedDivisor = PlayerState.speedDivisor.value
                newEngine.gainDb = PlayerState.gainDb.value
                newEngine.mode = PlayerState.mode.value
                newEngine.heterodyneHz = PlayerState.heterodyneHz.value
                // With no MIC stream, a saved MIC or BOTH choice is forced back to US in both the
                // state and the engine.
                val sel = if (micSnapshot == null) StreamSel.US else PlayerState.streamSel.value
                PlayerState.streamSel.value = sel
                newEngine.streamSel = sel

                setupDualStreamUi()
                renderBandState()
                renderTags()
                startOverviews(uri)
                renderPosition(PlayerState.position.value)
            }
        }, "m500-open").start()
    }

    /**
     * Sync offset between the two streams, taken from their provenance
     * manifests. Returns 0.0 on any failure.
     */
    private fun computeSyncOffset(usUri: Uri, micUri: Uri): Double = runCatching {
        // Any exception from probing or parsing either manifest ends in getOrDefault, so playback
        // proceeds with a 0.0 offset instead of failing.
        val usSync = ProvenanceVerifier.probe(contentResolver, usUri).manifestJson
            ?.let { ProvenanceJson.extractSyncMeta(it) }
        val micSync = ProvenanceVerifier.probe(contentResolver, micUri).manifestJson
            ?.let { ProvenanceJson.extractSyncMeta(it) }
        SyncOffset.compute(usSync, micSync)
    }.getOrDefault(0.0)

    private fun setupDualStreamUi() {
        // The stream row and the source button appear only when a MIC stream is paired; zoom is
        // always shown.
        val dual = micUri != null
        // Heterodyne only exists for the 500 kHz stream.
        val het500 = primaryRate == 500000
        streamRow.visibility = if (dual) View.VISIBLE else View.GONE
        srcButton.visibility = if (dual) View.VISIBLE else View.GONE
        zoomButton.visibility = View.VISIBLE
        hetRow.visibility = if (het500) View.VISIBLE else View.GONE
        updateStreamStyle()
        updateSrcStyle()
        updateZoomStyle()
    }

    private fun startOverviews(uri: Uri) {
        // For example, a 1080 px wide screen gives 2160 columns; anything narrower than 256 px is
        // raised to the 512 floor.
        val columns = maxOf(512, resources.displayMetrics.widthPixels * 2)
        // Overviews are cached in PlayerState.
        val cachedUs = PlayerState.cachedOverview(uri, dateModified)
        // The status is reset only when a scan is actually needed; a cache hit skips it.
        if (cachedUs == null) overview.setStatus(null)
        val micSnapshot = micUri
        Thread({
            val usResult = cachedUs ?: runCatching {
                OverviewScanner.scan(contentResolver, uri, columns)
            }.getOrNull()
            // The US result is delivered before the MIC scan starts, so the US overview appears
            // without waiting for MIC.
            runOnUiThread {
                if (!isFinishing && usResult != null) onUsOverviewReady(usResult)
            }
            // MIC overview on the same thread with the same columns; a failed
            // scan leaves it out.
            if (micSnapshot != null) {
                val cachedMic = PlayerState.cachedOverview(micSnapshot, micDateModified)
                val micResult = cachedMic
                    ?: runCatching {
                        OverviewScanner.scan(
                            contentResolver, micSnapshot, columns, PlayerState.scanProgressMic
                        )
                    }.getOrNull()
                // Cache hits fill the MIC scan progress at once.
                if (cachedMic != null) PlayerState.scanProgressMic.value = 1f
                runOnUiThread {
                    if (!isFinishing && micResult != null) onMicOverviewReady(micResult)
                }
            }
        }, "m500-overview").start()
    }

    /**
     * The waveform always takes the US overview, while the overview view takes it only when US is
     * displayed; the engine also receives it together with the current normalize setting.
     */
    private fun onUsOverviewReady(ov: Overview) {
        usOverview = ov
        overview.setStatus(null)
        waveform.setOverview(ov)
        if (displayedSource == StreamSel.US) overview.setOverview(ov)
        engine?.overview = ov
        engine?.normalize = PlayerState.normalize.value
        normButton.isEnabled = true
        updateNormStyle()
    }

    /**
     * The MIC overview reaches the engine and reaches the overview view only when MIC is the
     * displayed source.
     */
    private fun onMicOverviewReady(ov: Overview) {
        micOverview = ov
        engine?.micOverview = ov
        if (displayedSource == StreamSel.MIC) overview.setOverview(ov)
    }

    private fun wireViewCallbacks() {
        // Overview taps go through usSampleOfDisplayFraction because the view may be showing MIC;
        // waveform taps use a plain fraction.
        overview.setOnSeek { frac ->
            seekToUsSample(usSampleOfDisplayFraction(frac))
        }
        waveform.setOnSeek { frac ->
            seekToFraction(frac.toFloat())
        }
        overview.setOnTune { hz ->
            PlayerState.heterodyneHz.value = hz.toFloat()
            engine?.heterodyneHz = hz.toFloat()
        }
        // Loop markers are always stored as US sample indices, whatever source is displayed, and
        // applyLoop then applies the new range.
        overview.setOnMarkerDragged { isA, frac ->
            val markerSample = usSampleOfDisplayFraction(frac)
            val flow = if (isA) PlayerState.loopA else PlayerState.loopB
            flow.value = markerSample
            applyLoop()
        }
        overview.setOnViewportChanged { t0, t1, f0, f1 ->
            onViewportChanged(t0, t1, f0, f1)
        }
        overview.setOnSelectionChanged { t0, t1 ->
            updateSelectionLabel(t0, t1)
        }
        // Band edits go to the flow of the displayed source, so US and MIC each keep their own
        // band.
        bandBar.setOnBandChanged { lo, hi ->
            bandFlowFor(displayedSource).value = PlayerState.Band(lo.toFloat(), hi.toFloat())
        }
        // Tapping the chip clears the band of the source it shows.
        bandChip.setOnClickListener {
            // The band cleared is the one for the source the chip shows, which may differ from
            // displayedSource.
            chipShows?.let { bandFlowFor(it).value = null }
        }
        srcButton.setOnClickListener { toggleSrc() }
        zoomButton.setOnClickListener { toggleZoom() }
        autoButton.setOnClickListener { onAutoPressed() }
        exportButton.setOnClickListener { enterSelectionMode() }
        selCancelButton.setOnClickListener { exitSelectionMode() }
        selSaveButton.setOnClickListener { showClipFormatDialog() }
        selTagButton.setOnClickListener { showTagDialog() }
        tagChip.setOnClickListener { showTagListDialog() }
        streamUsButton.setOnClickListener { setStreamSel(StreamSel.US) }
        streamMicButton.setOnClickListener { setStreamSel(StreamSel.MIC) }
        streamBothButton.setOnClickListener { setStreamSel(StreamSel.BOTH) }
    }

}
