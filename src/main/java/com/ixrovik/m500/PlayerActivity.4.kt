/*
 * Drives a two-stream (US and MIC) playback screen. Each stream's frequency band lives in a shared
 * PlayerState flow: renderBandState pushes both bands to the engine, then mirrors one onto the
 * overview, band bar and chip. While zoomed, a selection mode shows a strip with the clip's
 * duration and Save/Tag buttons. Selections are in the displayed stream's samples and are mapped
 * to US samples before cutting. Back leaves selection first, then zoom, then the activity.
 */
package com.ixrovik.m500

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ixrovik.m500.player.ClipMath
import com.ixrovik.m500.player.Overview
import com.ixrovik.m500.player.PlaybackEngine
import com.ixrovik.m500.player.PlayerState
import com.ixrovik.m500.player.StreamSel
import com.ixrovik.m500.viz.BandBar
import com.ixrovik.m500.viz.OverviewView
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Locale

class PlayerActivity : Activity() {

    /**
     * Nullable; every engine call uses a safe call, so band pushes are skipped while it is null.
     */
    private var engine: PlaybackEngine? = null

    lateinit var overview: OverviewView
    private lateinit var bandBar: BandBar
    private lateinit var bandChip: TextView
    private lateinit var exportButton: Button

    private var usOverview: Overview? = null
    private var micOverview: Overview? = null
    /**
     * Length of the recording in US samples; selUsRange clamps clip bounds to 0..totalSamples.
     */
    private var totalSamples: Long = 0
    /**
     * Fallback rate in Hz when the displayed overview is missing or has no rate.
     */
    private var primaryRate = 500000
    /**
     * Decides which band, overview and sample rate the UI uses, and whether selections need
     * converting from MIC to US time.
     */
    private var displayedSource = StreamSel.US

    // Back steps up one rung at a time: exit selection, then zoom out,
    // and only then leaves the activity.
    private fun backLadderStep(): Boolean {
        // True means the back press was consumed.
        return if (overview.selectionMode) { exitSelectionMode(); true }
               else if (overview.viewMode == OverviewView.Mode.ZOOM) { toggleZoom(); true }
               else false
    }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (!backLadderStep()) super.onBackPressed() }

    // The band of each stream lives in its own flow.
    private fun bandFlowFor(src: StreamSel): MutableStateFlow<PlayerState.Band?> =
        if (src == StreamSel.MIC) PlayerState.bandMic else PlayerState.bandUs

    // The stream whose band the chip currently shows (may be the non-displayed one)
    private var chipShows: StreamSel? = null

    // Selection strip widgets
    private lateinit var selectionStrip: LinearLayout
    private lateinit var selDurationLabel: TextView
    private lateinit var selSaveButton: Button
    private lateinit var selTagButton: Button

    // Pushes both bands to the engine, then shows the displayed stream's band
    // on the overview and band bar; the chip falls back to the other stream's band.
    fun renderBandState() {
        // If the band is null, let yields null and the elvis clears the engine's band instead.
        PlayerState.bandUs.value?.let { engine?.setBand(StreamSel.US, it.loHz, it.hiHz) }
            ?: engine?.clearBand(StreamSel.US)
        PlayerState.bandMic.value?.let { engine?.setBand(StreamSel.MIC, it.loHz, it.hiHz) }
            ?: engine?.clearBand(StreamSel.MIC)

        // Only the displayed stream's band drives the overview and band bar.
        val displayed = bandFlowFor(displayedSource).value
        overview.bandLoHz = displayed?.loHz?.toDouble()
        overview.bandHiHz = displayed?.hiHz?.toDouble()
        bandBar.setBand(displayed?.loHz?.toDouble(), displayed?.hiHz?.toDouble())

        val other = if (displayedSource == StreamSel.MIC) StreamSel.US else StreamSel.MIC
        val otherBand = bandFlowFor(other).value
        if (displayed != null) {
            // Example: loHz 20000 and hiHz 40000 give "20.0–40.0 kHz ✕".
            bandChip.text = String.format(Locale.US, "%.1f\u2013%.1f kHz \u2715",
                displayed.loHz / 1000f, displayed.hiHz / 1000f)
            bandChip.visibility = View.VISIBLE
            chipShows = displayedSource
        } else if (otherBand != null) {
            val tag = if (other == StreamSel.MIC) "MIC" else "US"
            bandChip.text = String.format(Locale.US, "%s %.1f\u2013%.1f kHz \u2715",
                tag, otherBand.loHz / 1000f, otherBand.hiHz / 1000f)
            bandChip.visibility = View.VISIBLE
            chipShows = other
        } else {
            bandChip.visibility = View.GONE
            chipShows = null
        }
    }

    // The overview being rendered: MIC whenever MIC is the displayed source
    private fun displayedOverview() =
        if (displayedSource == StreamSel.MIC) micOverview else usOverview

    private fun enterSelectionMode() {
        // Selection is only possible while zoomed and with an engine.
        if (overview.viewMode != OverviewView.Mode.ZOOM) return
        if (engine == null) return
        overview.beginSelection()
        selectionStrip.visibility = View.VISIBLE
        exportButton.visibility = View.GONE
        // Save and Tag stay disabled until updateSelectionLabel sees a long enough span.
        selDurationLabel.text = getString(R.string.clip_select_hint)
        selSaveButton.isEnabled = false
        selTagButton.isEnabled = false
    }

    private fun exitSelectionMode() {
        // Export is hidden while the strip is shown and restored below.
        overview.endSelection()
        selectionStrip.visibility = View.GONE
        // Export is shown again while zoomed
        exportButton.visibility =
            if (overview.viewMode == OverviewView.Mode.ZOOM) View.VISIBLE else View.GONE
    }

    private fun updateSelectionLabel(t0: Long, t1: Long) {
        // Use the displayed view's sample rate
        val ov = displayedOverview()
        // The selection is in the displayed stream's samples, so its own rate must be used.
        val rate = ov?.sampleRate ?: primaryRate
        // Example: 250000 samples at 500000 Hz give 0.50 s.
        val srcSec = (t1 - t0).toDouble() / rate
        val div = PlayerState.speedDivisor.value
        // Listening time depends on the playback mode and speed divisor, so it can exceed the
        // source duration.
        val listen = ClipMath.listeningSeconds(t1 - t0, rate, PlayerState.mode.value, div)
        // The listening time is only shown when it differs from the source duration
        val dur = if (kotlin.math.abs(listen - srcSec) > 1e-6)
            "%.2f s → %.1f s ÷%d".format(Locale.US, srcSec, listen, div)
        else "%.2f s".format(Locale.US, srcSec)
        selDurationLabel.text = dur
        // Minimum length is the larger of 256 samples and 1 ms. At 500000 Hz that is 500 samples;
        // at 48000 Hz, 256.
        val ok = t1 - t0 >= maxOf(256L, rate / 1000L)
        selSaveButton.isEnabled = ok
        selTagButton.isEnabled = ok
    }

    // Re-render the selection label while the strip is visible
    private fun refreshSelectionLabel() {
        if (selectionStrip.visibility != View.VISIBLE) return
        // No selection yet leaves the label unchanged.
        overview.currentSelection()?.let { (a, b) -> updateSelectionLabel(a, b) }
    }

    // Selection → US sample range for clip cutting, ordered and clamped to the recording
    private fun selUsRange(sel: Pair<Long, Long>): Pair<Long, Long> {
        // MIC selections are converted so that clips are always cut in US sample time.
        val conv = displayedSource == StreamSel.MIC
        val u0 = if (conv) convertTime(sel.first, StreamSel.MIC, StreamSel.US) else sel.first
        val u1 = if (conv) convertTime(sel.second, StreamSel.MIC, StreamSel.US) else sel.second
        // Ordering undoes a backwards drag: (900, 100) becomes (100, 900), then both ends are
        // clamped to the recording.
        val lo = minOf(u0, u1).coerceIn(0L, totalSamples)
        val hi = maxOf(u0, u1).coerceIn(0L, totalSamples)
        return lo to hi
    }

    // Duration and size estimate; approx also marks the size as approximate
    private fun fmtEstimate(sec: Double, bytes: Long, approx: Boolean = false): String =
        if (approx) "~%s · ~%.1f MB".format(Locale.US, clock(sec), bytes / 1_000_000.0)
        else "~%s · %.1f MB".format(Locale.US, clock(sec), bytes / 1_000_000.0)

    // Rough FLAC size estimate from the WAV size
    private fun flacBytes(wavBytes: Long) = (wavBytes * 0.46).toLong()

}
