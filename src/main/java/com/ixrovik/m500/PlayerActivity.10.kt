/*
 * Plays one recording alongside a spectrogram overview, a band bar, its metadata rows and its
 * tags. Tapping a tag converts the tag's sample time into the US stream to seek, and into
 * displayedSource to re-centre the zoomed viewport. Long-pressing a tag leads through a confirm
 * dialog to a worker-thread delete, whose result is handled back on the UI thread. After a delete
 * succeeds, the activity re-probes the recording, and bindMetadata refills the rows from the new
 * ProbeResult. fileUri, micUri, totalSamples and displayedSource are shared by these paths.
 */
package com.ixrovik.m500

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.ixrovik.m500.player.StreamSel
import com.ixrovik.m500.prov.ProbeResult
import com.ixrovik.m500.prov.TagInfo
import com.ixrovik.m500.viz.BandBar
import com.ixrovik.m500.viz.FollowMath
import com.ixrovik.m500.viz.OverviewView
import com.ixrovik.m500.viz.ViewportMath
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Player and spectrogram viewer for a single recording, with its metadata and tags.
 */
class PlayerActivity : Activity() {

    /**
     * Master recording; metadata probing and re-probing always target this URI.
     */
    private var fileUri: Uri? = null
    /**
     * Companion mic file; when null, MIC tags cannot be deleted and the mic row shows a dash.
     */
    private var micUri: Uri? = null
    /**
     * Upper clamp for seek targets, counted in US-stream samples.
     */
    private var totalSamples: Long = 0

    private lateinit var overview: OverviewView
    private lateinit var bandBar: BandBar
    private var pendingViewport: ViewportMath.Viewport? = null

    /**
     * Stream whose time base the overview is drawn in; tag positions are converted into it before
     * centring.
     */
    private var displayedSource: StreamSel = StreamSel.US
    /**
     * -1 means no tag seek is pending; jumpToTag sets it together with skipAtMs.
     */
    private var skipTargetSample = -1L
    private var skipAtMs: Long = 0L

    private val throttleHandler = Handler(Looper.getMainLooper())

    private val trailingRequest: Runnable

    /**
     * Long-press on a tag row → dismiss the tag list and ask to delete that tag.
     */
    private fun tagItemLongClicked(builder: AlertDialog, entries: List<TagInfo>, adapterView: AdapterView<*>, view: View?, position: Int, l: Long): Boolean {
        // The list is dismissed before the confirm dialog opens, so the two dialogs never stack.
        // Returning true consumes the long press, so no tap follows it.
        builder.dismiss()
        confirmDeleteTag(entries[position])
        return true
    }

    /**
     * Tap a tag → move the playhead to it. In ZOOM mode, when no selection or
     * gesture is in progress, the viewport is also re-centred on the tag.
     */
    private fun jumpToTag(tag: TagInfo) {
        val from = tagStreamSel(tag)
        // The tag's start is converted from its own stream into US samples and clamped to [0,
        // totalSamples]. A tag past the end therefore seeks to totalSamples.
        val target = convertTime(tag.t0Sample, from, StreamSel.US).coerceIn(0L, totalSamples)
        seekToUsSample(target)
        // Remember where the seek went so the flag is kept until the playhead catches up.
        skipTargetSample = target
        skipAtMs = SystemClock.uptimeMillis()
        // The viewport is re-centred only in ZOOM mode while the user is not selecting or
        // gesturing, so a tap never moves the view mid-interaction.
        if (overview.viewMode != OverviewView.Mode.ZOOM || overview.selectionMode || overview.isGestureActive) return

        val ov = displayedOverview() ?: return
        // The flag is converted into displayedSource rather than US, because the viewport is
        // expressed in the displayed stream's samples.
        val flag = convertTime(tag.t0Sample, from, displayedSource)
        val current = overview.currentViewport()
        // The frequency bound passed here is half the sample rate, so 48000 Hz gives 24000 Hz.
        val centred = FollowMath.center(current, flag, ov.totalSamples, ov.sampleRate / 2.0)
        if (centred == current) return  // nothing to move
        // Any queued trailingRequest is cancelled and pendingViewport is cleared before the
        // centred viewport is applied and its tile is requested directly.
        throttleHandler.removeCallbacks(trailingRequest)
        pendingViewport = null
        overview.setViewport(centred.t0, centred.t1, centred.f0, centred.f1)
        bandBar.setFreqRange(centred.f0, centred.f1)
        requestTile(centred)
    }

    private fun confirmDeleteTag(tag: TagInfo) {
        // A MIC tag is deleted from micUri and any other tag from fileUri. If the needed URI is
        // null, the method returns without showing a dialog.
        val targetUri = if (tagStreamSel(tag) == StreamSel.MIC) {
            micUri ?: return
        } else {
            fileUri ?: return
        }
        // A blank tag text is shown as a dash, so the message is never empty.
        val preview = tag.text.ifBlank { "—" }
        AlertDialog.Builder(this)
            .setTitle(R.string.tag_delete_confirm)
            .setMessage(preview)
            .setPositiveButton(R.string.action_delete) { _, _ -> runDeleteTag(targetUri, tag.uuid) }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /**
     * Run the delete on a worker thread, then either invalidate the probe
     * cache + re-probe ([RecordingsRepository.OpResult.Success]), store a pending
     * retry and launch the consent dialog ([RecordingsRepository.OpResult.NeedsConsent]),
     * or warn on [RecordingsRepository.OpResult.Failure].
     *
     * @param targetUri URI of the file whose tag should be deleted (master or mic).
     * @param uuid UUID of the tag to delete.
     */
    private fun runDeleteTag(targetUri: Uri, uuid: String) {
        // The repository call runs on a named background thread, and only the result is handed
        // back to the UI thread.
        Thread({
            val result = RecordingsRepository.deleteTag(this, targetUri, uuid)
            runOnUiThread {
                // The activity may have finished while the delete ran; in that case the result is
                // dropped.
                if (isFinishing || isDestroyed) return@runOnUiThread
                when (result) {
                    is RecordingsRepository.OpResult.Success -> {
                        // The cache entry for targetUri is dropped first. The re-probe always uses
                        // fileUri, even when the tag came from the mic file.
                        RecordingsRepository.invalidateProbe(targetUri)
                        toast(getString(R.string.tag_deleted))
                        fileUri?.let { probeMetadata(it) }
                    }
                    is RecordingsRepository.OpResult.NeedsConsent -> {
                        // Park the retry until the consent flow returns.
                        NoteConsentBridge.setPending { runDeleteTag(targetUri, uuid) }
                        val launched = runCatching {
                            startIntentSenderForResult(result.intentSender, REQ_CONSENT, null, 0, 0, 0)
                        }
                        // If launching the intent sender throws, the parked retry is cleared so it
                        // cannot run later, and a failure is reported.
                        if (launched.isFailure) {
                            NoteConsentBridge.setPending(null)
                            toast(getString(R.string.tag_failed))
                        }
                    }
                    is RecordingsRepository.OpResult.Failure -> toast(getString(R.string.tag_failed))
                }
            }
        }, "m500-tag-delete").start()
    }

    /** Metadata rows: duration, rate, mic track, GPS (tap opens maps), start time,
     *  PCM hash (tap copies), note and action buttons. */
    private lateinit var metaDuration: TextView
    private lateinit var metaRate: TextView
    private lateinit var metaMic: TextView
    private lateinit var metaGps: TextView
    private lateinit var metaStart: TextView
    private lateinit var metaHash: TextView
    private lateinit var metaNoProv: TextView
    private lateinit var metaNote: TextView
    private lateinit var metaNoteEdit: Button
    private lateinit var metaVerify: Button
    private lateinit var metaExportProof: Button
    private lateinit var metaShareRedacted: Button
    private lateinit var playerName: TextView

    /**
     * A null probe shows only the read-failed notice. All other rows keep the visibility they had
     * before.
     */
    private fun bindMetadata(uri: Uri, probe: ProbeResult?) {
        if (probe == null) {
            metaNoProv.text = getString(R.string.lib_read_failed)
            metaNoProv.visibility = View.VISIBLE
            return
        }
        metaDuration.visibility = View.VISIBLE
        metaDuration.text = "Duration  " + RecordingListAdapter.formatDuration(probe.durationMs)
        metaRate.visibility = View.VISIBLE
        metaRate.text = "Sample rate  " + probe.sampleRate + " Hz"

        // The name falls back from the player title, to the URI's last path segment, to
        // "recording.wav".
        val name = playerName.text?.toString()?.takeIf { it.isNotEmpty() }
            ?: uri.lastPathSegment
            ?: "recording.wav"

        metaMic.visibility = View.VISIBLE
        val companionName = probe.companionFileName
        val micName = when {
            // With no mic URI the row shows a dash, even if the probe reports a companion name.
            micUri == null -> "—"
            !companionName.isNullOrBlank() -> companionName
            else -> {
                // Derive the mic track name from the master file name.
                val stem = if (name.endsWith(".wav", ignoreCase = true)) name.dropLast(4) else name
                // "dawn.WAV" becomes "dawn_mic.wav", and "dawn" also becomes "dawn_mic.wav".
                stem + "_mic.wav"
            }
        }
        metaMic.text = getString(R.string.meta_mic) + "  " + micName

        metaNote.visibility = View.VISIBLE
        metaNote.text = if (!probe.noteText.isNullOrBlank()) {
            getString(R.string.note_label, probe.noteText)
        } else {
            getString(R.string.note_none)
        }
        metaNoteEdit.visibility = View.VISIBLE
        metaNoteEdit.setOnClickListener {
            showNoteEditDialog(this, uri, name) { probeMetadata(uri) }
        }

        // The mic and note rows are already bound at this point. Without a manifest, the GPS,
        // start, hash and action rows are left untouched and the no-provenance notice appears.
        if (probe.manifestJson == null) {
            metaNoProv.visibility = View.VISIBLE
            return
        }

        val lat = probe.firstFixLat
        val lon = probe.firstFixLon
        // A withheld location takes precedence over any coordinates; after that come coordinates,
        // then a bare GPS status.
        if (probe.locationWithheld) {
            metaGps.visibility = View.VISIBLE
            metaGps.text = getString(R.string.location_withheld)
            metaGps.isClickable = false
        } else if (lat != null && lon != null) {
            metaGps.visibility = View.VISIBLE
            // Locale.US keeps a dot as the decimal separator whatever the device locale, with six
            // decimals per coordinate.
            metaGps.text = String.format(Locale.US, "GPS  %.6f, %.6f", lat, lon)
            metaGps.setOnClickListener { openGeo(lat, lon) }
        } else if (probe.gpsStatus != null) {
            metaGps.visibility = View.VISIBLE
            metaGps.text = "GPS  " + probe.gpsStatus
            metaGps.isClickable = false
        }

        probe.startWallClockUtcMs?.let { startMs ->
            metaStart.visibility = View.VISIBLE
            // SimpleDateFormat uses the device's default time zone to render this
            // epoch-millisecond value.
            metaStart.text = "Start  " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(startMs))
        }

        probe.pcmSha256?.let { sha ->
            metaHash.visibility = View.VISIBLE
            // Only the first 16 characters are shown, while a tap copies the full hash.
            metaHash.text = "PCM SHA-256  " + sha.take(16) + "…"
            metaHash.setOnClickListener { copyToClipboard(sha) }
        }

        metaVerify.visibility = View.VISIBLE
        metaVerify.setOnClickListener { showVerifyDialog(this, uri, micUri) }

        metaShareRedacted.visibility = View.VISIBLE
        metaShareRedacted.setOnClickListener { showRedactShareDialog(this, uri, name) }

        // The proof-export button appears only when the probe reports hasPloc.
        if (probe.hasPloc) {
            metaExportProof.visibility = View.VISIBLE
            metaExportProof.setOnClickListener { exportLocationProofAndShare(this, uri, name) }
        }
    }

    private fun openGeo(lat: Double, lon: Double) {
        val geo = Uri.parse("geo:$lat,$lon?q=$lat,$lon(M500 recording)")
        // If no app handles geo URIs, startActivity throws; runCatching absorbs this, and a toast
        // is shown instead.
        val opened = runCatching { startActivity(Intent(Intent.ACTION_VIEW, geo)) }
        if (opened.isFailure) {
            toast(getString(R.string.no_maps))
        }
    }

    private fun copyToClipboard(text: String) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("pcmSha256", text))
        toast(getString(R.string.sha_copied))
    }

    /**
     * Negative seconds clamp to zero, and 1.5 s is passed on as 1500 ms.
     */
    private fun clock(seconds: Double): String =
        RecordingListAdapter.formatDuration((seconds.coerceAtLeast(0.0) * 1000).toLong())

    private fun toast(message: String) {
        val t = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        // Every toast from this activity is centred on screen.
        t.setGravity(Gravity.CENTER, 0, 0)
        t.show()
    }

    companion object {
        /** Request code for the tag-delete consent flow. */
        private const val REQ_CONSENT: Int = 7
    }
}
