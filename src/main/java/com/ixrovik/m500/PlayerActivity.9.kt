/*
 * Runs the player screen's zoomed-overview follow, clip indicator and tag handling. Each position
 * update goes through maybeFollowPlayhead. It stays idle for a short time after a seek, using
 * skipAtMs and skipTargetSample. Otherwise it pages the viewport, clears any throttled
 * pendingViewport and requests tiles. probeMetadata fills primaryRole and tagsForFile on a
 * background thread. renderTags and both tag dialogs then read those values. A successful save
 * re-probes, so the list and markers refresh. Every background thread hands its result back
 * through runOnUiThread and stops there if the activity is finishing.
 */
package com.ixrovik.m500

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ixrovik.m500.player.PlayerState
import com.ixrovik.m500.player.StreamSel
import com.ixrovik.m500.prov.ProvenanceVerifier
import com.ixrovik.m500.prov.TagInfo
import com.ixrovik.m500.viz.BandBar
import com.ixrovik.m500.viz.FollowMath
import com.ixrovik.m500.viz.OverviewView
import com.ixrovik.m500.viz.ViewportMath
import java.util.Locale
import kotlin.math.abs

class PlayerActivity : Activity() {

    companion object {
        /** Request code for the consent-gated in-place tag save. */
        private const val REQ_NOTE_TAG = 7
        /** How long the clip indicator stays red after a clip. */
        private const val CLIP_HOLD_MS = 1500L
        /**
         * The literal is a Long because it exceeds Int range; toInt keeps the same 32 ARGB bits,
         * giving an opaque red colour int.
         */
        private const val C_RED = 0xFFFF1744.toInt()
    }

    private lateinit var bandBar: BandBar
    private lateinit var overview: OverviewView
    private lateinit var playerName: TextView
    private lateinit var clipLed: View
    /**
     * Background drawable of clipLed; onClip sets it red and clearClipLed sets it back to dark
     * grey.
     */
    private lateinit var clipLedBg: GradientDrawable
    /** Primary (US)-relative guard. */
    private var skipAtMs = 0L
    /** Primary-relative file sample we last seeked to (guard key). */
    private var skipTargetSample = 0L

    // ── Zoomed-overview follow ──
    private val throttleHandler = Handler(Looper.getMainLooper())
    /**
     * Latest viewport waiting for the throttled trailing request; null means nothing is pending.
     */
    private var pendingViewport: ViewportMath.Viewport? = null
    /**
     * Clears the pending value before requesting, so each stored viewport is fetched at most once;
     * it does nothing if the value was already cleared.
     */
    private val trailingRequest = Runnable {
        pendingViewport?.let {
            pendingViewport = null
            requestTile(it)
        }
    }

    /**
     * Posted on clipLed so a later clip can cancel it with removeCallbacks.
     */
    private val clearClipLed = Runnable { clipLedBg.setColor(Color.DKGRAY) }

    /**
     * Keep the zoomed view following the live playhead while playing: page a
     * full window when the playhead leaves the current one, then re-fetch the
     * overview tiles and sync the BandBar. Stands off while a selection or a
     * gesture is active, and while a recent seek's target is still settling.
     */
    private fun maybeFollowPlayhead(p: PlayerState.Position) {
        // Don't fight a scrub: our own seek's position echo must not page the
        // view right after the user has seeked.
        if (SystemClock.uptimeMillis() - skipAtMs < 250 &&
            abs(p.fileSample - skipTargetSample) > primaryRate / 10) return
        // The seek guard above returns within 250 ms of a seek for positions more than
        // primaryRate/10 samples from the target. At 500 kHz that is 50,000 samples, or 0.1 s.
        // Paused positions never move the view.
        if (!p.playing) return  // follow is only meaningful while playing
        // Only the zoomed mode pages; other modes are left alone.
        if (overview.viewMode != OverviewView.Mode.ZOOM) return
        // Never follow while selecting or while a gesture is in progress.
        if (overview.selectionMode) return
        // A pinch or drag in progress owns the viewport, so following would fight the user's hand.
        if (overview.isGestureActive) return
        // With no overview loaded there is no total length or rate to page against.
        val ov = displayedOverview() ?: return
        val vp = overview.currentViewport()
        // Playhead in the displayed stream's source-file samples; the
        // follow math is expressed in the current source rate.
        val s = convertTime(p.fileSample, StreamSel.US, displayedSource)
        // The view moves only when FollowMath.shouldPage finds the converted playhead outside
        // t0..t1.
        if (!FollowMath.shouldPage(s, vp.t0, vp.t1)) return
        // The frequency bound passed is half the sample rate, the Nyquist limit; for a 500 kHz
        // stream that is 250,000 Hz.
        val next = FollowMath.page(vp, ov.totalSamples, ov.sampleRate / 2.0)
        // If paging yields the same viewport, for example at the end of the file, the redundant
        // tile request is skipped.
        if (next == vp) return
        // Authoritative paged viewport: drop any pending trailing change so it
        // can't re-apply after this. Then reflect it (overview + BandBar) and fetch.
        throttleHandler.removeCallbacks(trailingRequest)
        // removeCallbacks drops a posted run, and clearing the value stops a later trailing run
        // from re-applying an older viewport.
        pendingViewport = null
        // The overview, the BandBar frequency range and the tile fetch all take the same paged
        // viewport, so they stay in step.
        overview.setViewport(next.t0, next.t1, next.f0, next.f1)
        bandBar.setFreqRange(next.f0, next.f1)
        requestTile(next)
    }

    /** Decaying clip indicator — red for CLIP_HOLD_MS on each clip. */
    internal fun onClip(atMs: Long) {
        // Ignore missing or stale clip events.
        if (atMs <= 0L || SystemClock.elapsedRealtime() - atMs >= CLIP_HOLD_MS) return
        // atMs must come from the elapsedRealtime clock. Example: a clip at 10,000 ms seen at
        // 10,400 turns the LED red. It goes grey 1,500 ms after this call, at 11,900, not after
        // the clip itself.
        clipLedBg.setColor(C_RED)
        // Cancelling the pending reset makes repeated clips extend the red hold instead of cutting
        // it short.
        clipLed.removeCallbacks(clearClipLed)
        clipLed.postDelayed(clearClipLed, CLIP_HOLD_MS)
    }
    /**
     * Starts collapsed; toggleMetadata flips it and updates the panel and button label together.
     */
    private var metaExpanded = false
    private lateinit var metaToggle: Button
    private lateinit var metaPanel: View

    /**
     * Paired mic take of a dual recording; probeMetadata also reads its tags, and showTagDialog
     * saves to it when MIC is displayed.
     */
    private var micUri: Uri? = null
    private var fileUri: Uri? = null

    /** Source-file sample rate of the primary stream. */
    private var primaryRate = 500_000
    /** Which stream the overview is currently showing (US or MIC). */
    private var displayedSource = StreamSel.US
    /**
     * Shows the tag count and is hidden when there are none.
     */
    private lateinit var tagChip: TextView
    /** Stream embedded in the open primary file ("us"/"mic"); null until probed. */
    private var primaryRole: String? = null
    /**
     * Primary tags followed by mic tags, replaced as a whole on each probe; list-dialog indices
     * refer to this order.
     */
    private var tagsForFile = emptyList<TagInfo>()

    /** Show or hide the metadata panel. */
    private fun toggleMetadata() {
        metaExpanded = !metaExpanded
        metaPanel.visibility = if (metaExpanded) View.VISIBLE else View.GONE
        metaToggle.text = getString(if (metaExpanded) R.string.meta_hide else R.string.meta_show)
    }

    /**
     * Probe a file's embedded metadata off the main thread and fill the panel.
     */
    private fun probeMetadata(uri: Uri) {
        // runCatching turns a failed probe into null, so a failure just leaves no role and no
        // tags.
        Thread({
            val primaryProbe = runCatching { ProvenanceVerifier.probe(contentResolver, uri) }.getOrNull()
            // Paired mic take (dual recording): probe its tags too.
            val micProbe = micUri?.let {
                runCatching { ProvenanceVerifier.probe(contentResolver, it) }.getOrNull()
            }
            runOnUiThread {
                // The UI is not touched once the activity is finishing.
                if (isFinishing) return@runOnUiThread
                primaryRole = primaryProbe?.role
                bindMetadata(uri, primaryProbe)
                // The order is primary first, then mic; a missing probe adds nothing.
                tagsForFile =
                    (primaryProbe?.tags ?: emptyList()) + (micProbe?.tags ?: emptyList())
                renderTags()
            }
        }, "m500-probe-meta").start()
    }

    private fun renderTags() {
        // Stored tags are in their recorded streams' sample domains; project
        // each onto the displayed stream's axis.
        overview.setTags(tagsForFile.map { t ->
            val s = tagStreamSel(t)
            // Each tag's start and end are mapped by convertTime from its recorded stream into the
            // displayed stream's sample domain.
            longArrayOf(
                convertTime(t.t0Sample, s, displayedSource),
                convertTime(t.t1Sample, s, displayedSource),
            )
        })
        // For example, three tags give "⚑3".
        tagChip.text = "⚑${tagsForFile.size}"
        tagChip.visibility = if (tagsForFile.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Which stream a tag was recorded in (by its rate, else by its stream label). */
    private fun tagStreamSel(t: TagInfo): StreamSel {
        // A 48 kHz tag counts as MIC only when the primary is not itself 48 kHz. With a 500 kHz
        // primary it is MIC; with a 48 kHz primary it is US. Every other positive rate is US.
        return if (t.sampleRate > 0) {
            if (t.sampleRate == 48_000 && primaryRate != 48_000) StreamSel.MIC else StreamSel.US
        } else {
            // Stream label: "mic" ⇒ the paired mic take, anything else ⇒ US.
            if (t.stream == "mic") StreamSel.MIC else StreamSel.US
        }
    }

    /** Absolute rate of a tag's own stream. */
    private fun tagRate(t: TagInfo): Int =
        if (t.sampleRate > 0) t.sampleRate
        else if (t.stream == "mic") 48_000 else primaryRate

    // ---- timeline + tags --------------------------------------------------

    /** The stream token for "our primary file" ("us"/"mic"). */
    private fun primaryStreamName(): String =
        if (primaryRole == "mic" ||
            (playerName.text?.toString() ?: "")
                .endsWith("_mic.wav", ignoreCase = true) ||
            primaryRate == 48_000
        ) "mic" else "us"

    private fun showTagDialog() {
        // Without a selection there is nothing to tag.
        val sel = overview.currentSelection() ?: return
        val ov = displayedOverview()
        // The selection is in displayed-stream samples; the primary rate is used only when no
        // overview is loaded.
        val rate = ov?.sampleRate ?: primaryRate
        // Band currently drawn on the displayed stream, if any.
        val bandRaw = bandFlowFor(displayedSource).value
        // If the displayed stream has no file there is nowhere to write, so the dialog is not
        // shown.
        val uri = (if (displayedSource == StreamSel.MIC) micUri else fileUri) ?: return
        // For the US view the token follows the primary file's own role, which can itself be
        // "mic".
        val stream = if (displayedSource == StreamSel.MIC) "mic" else primaryStreamName()
        // Example: a selection of 250,000–750,000 at 500 kHz gives clock(0.5)–clock(1.5). A
        // 20,000–40,000 Hz band adds " · 20.0–40.0 kHz". Locale.US keeps the decimal point a dot.
        val range = buildString {
            append(clock(sel.first.toDouble() / rate)).append('\u2013')
            append(clock(sel.second.toDouble() / rate))
            if (bandRaw != null) {
                append(
                    String.format(
                        Locale.US, " · %.1f–%.1f kHz",
                        bandRaw.loHz / 1000f, bandRaw.hiHz / 1000f,
                    )
                )
            }
            if (stream == "mic") append(" (MIC)")
        }
        val dp = resources.displayMetrics.density
        // 18 dp converted to pixels for the current screen density.
        val pad = (18f * dp).toInt()
        val hint = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            setTextColor(0xFF00E5FF.toInt())
            textSize = 12f
            text = getString(R.string.tag_range_line, range)
        }
        val edit = EditText(this).apply {
            setHint(getString(R.string.tag_hint))
            // Multi-line free text with sentence capitalisation.
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            // Turning off horizontal scrolling makes long notes wrap instead of running off the
            // right edge.
            setHorizontallyScrolling(false)
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
            minLines = 2
            maxLines = 6
            typeface = Typeface.MONOSPACE
            setTextColor(0xFFEEEEEE.toInt())
            setHintTextColor(0xFF888888.toInt())
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(hint)
            addView(edit)
        }
        // The note is trimmed on save, so one made only of spaces is stored empty.
        android.app.AlertDialog.Builder(this)
            .setTitle(R.string.tag_button)
            .setView(box)
            .setPositiveButton(R.string.clip_save_action) { _, _ ->
                runSaveTag(uri, stream, sel, rate, bandRaw, edit.text.toString().trim())
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /**
     * Save one tag in place behind a modal progress dialog. If the write
     * needs user consent, the save is retried once consent has been granted.
     */
    private fun runSaveTag(
        uri: Uri,
        stream: String,
        sel: Pair<Long, Long>,
        rate: Int,
        band: PlayerState.Band?,
        tagText: String,
    ) {
        val dp = resources.displayMetrics.density
        val pad = (16f * dp).toInt()
        // A determinate bar from 0 to 100, driven by the save's progress fraction.
        val bar = android.widget.ProgressBar(
            this, null, android.R.attr.progressBarStyleHorizontal
        ).apply { isIndeterminate = false; max = 100 }
        val msg = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            setTextColor(0xFF888888.toInt())
            text = getString(R.string.tag_saving)
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(msg)
            addView(bar, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).also { it.topMargin = (12f * dp).toInt() })
        }
        // A non-cancelable dialog cannot be dismissed by the user; only the save thread's
        // completion closes it.
        val dlg = android.app.AlertDialog.Builder(this)
            .setTitle(R.string.tag_saving)
            .setView(box)
            .setCancelable(false)
            .create()
        dlg.show()
        // saveTag runs off the main thread and reports progress through the callback.
        Thread({
            val result = RecordingsRepository.saveTag(
                this, uri, stream,
                sel.first, sel.second, rate,
                band?.loHz, band?.hiHz, tagText,
            ) { fraction ->
                runOnUiThread {
                    // For example, a fraction of 0.427 gives 42; out-of-range fractions clamp to 0
                    // or 100.
                    bar.progress = (fraction * 100f).toInt().coerceIn(0, 100)
                }
            }
            runOnUiThread {
                // Dismissal is wrapped because the dialog's window may already be gone.
                runCatching { dlg.dismiss() }
                if (isFinishing || isDestroyed) return@runOnUiThread
                when (result) {
                    is RecordingsRepository.OpResult.Success -> {
                        // The repository's probe entry for this URI is invalidated before the
                        // re-probe below.
                        RecordingsRepository.invalidateProbe(uri)
                        toast(getString(R.string.tag_saved))
                        exitSelectionMode()
                        // This re-probes the primary file; probeMetadata also re-reads micUri, so
                        // a tag saved on the mic take appears too.
                        fileUri?.let { probeMetadata(it) }  // re-probe + re-render tags
                    }
                    is RecordingsRepository.OpResult.NeedsConsent -> {
                        // Stores a retry with identical arguments, to run once consent is granted.
                        NoteConsentBridge.setPending {
                            runSaveTag(uri, stream, sel, rate, band, tagText)
                        }
                        runCatching {
                            // The consent result comes back under REQ_NOTE_TAG.
                            startIntentSenderForResult(result.intentSender, REQ_NOTE_TAG, null, 0, 0, 0)
                        }.onFailure {
                            // If the launch fails, the stored retry is cleared so a stale save
                            // cannot run later.
                            NoteConsentBridge.setPending(null)
                            toast(getString(R.string.tag_failed))
                        }
                    }
                    is RecordingsRepository.OpResult.Failure ->
                        toast(getString(R.string.tag_failed))
                }
            }
        }, "m500-tag-save").start()
    }

    /**
     * Existing tags for the open file. Tapping one jumps to it; a long press
     * offers to delete it.
     */
    private fun showTagListDialog() {
        // A snapshot keeps the item indices matched to the tags even if tagsForFile is replaced
        // while the dialog is open.
        val tags = tagsForFile
        if (tags.isEmpty()) return
        val items = tags.map { t ->
            val rate = tagRate(t)
            buildString {
                append('[')
                // Times use each tag's own stream rate; for example, 96,000 samples at 48 kHz show
                // as 2 s.
                append(clock(t.t0Sample / rate.toDouble()))
                append('\u2013')
                append(clock(t.t1Sample / rate.toDouble()))
                append(']')
                // A band is shown only when both edges are present.
                if (t.bandLoHz != null && t.bandHiHz != null) append(
                    String.format(
                        Locale.US, " %.1f–%.1f kHz",
                        t.bandLoHz / 1000.0, t.bandHiHz / 1000.0,
                    )
                )
                if (!t.text.isNullOrBlank()) append(' ').append(t.text)
            }
        }.toTypedArray()
        // The dialog is created rather than shown, so its list can get the long-press listener
        // before it appears.
        val dialog = android.app.AlertDialog.Builder(this)
            .setTitle(R.string.tag_list_title)
            .setItems(items) { _, which -> jumpToTag(tags[which]) }
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        // Long-press → delete.
        dialog.listView?.setOnItemLongClickListener { _, _, which, _ ->
            val t = tags[which]
            AlertDialog.Builder(this)
                .setMessage("Delete this note?")
                .setPositiveButton(R.string.action_delete) { _, _ ->
                    runDeleteTag(t)
                }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
            // The list closes once the delete prompt opens; returning true consumes the long press
            // so it does not also jump.
            dialog.dismiss()
            true
        }
        dialog.show()
    }
}
