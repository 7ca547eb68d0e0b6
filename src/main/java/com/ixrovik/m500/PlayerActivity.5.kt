/*
 * Builds and runs clip export for the player screen. A format dialog offers an as-heard render of
 * the current selection or a raw cut of the displayed stream. It also offers a container, an
 * optional reduced rate and a comment, and shows size estimates that refresh on every change.
 * Saving stores those choices in shared preferences and calls runClipExport. That method snapshots
 * the live PlayerState values into a render spec and a provenance recipe, then renders on a
 * background thread while a modal progress sheet polls the renderer. The fields hold the loaded
 * primary and mic sources, their overviews and which one is displayed; the latest renderer is kept
 * so the sheet's Cancel button can reach it.
 */
package com.ixrovik.m500

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.ixrovik.m500.player.ClipContainer
import com.ixrovik.m500.player.ClipMath
import com.ixrovik.m500.player.ClipRenderCore
import com.ixrovik.m500.player.OfflineClipRenderer
import com.ixrovik.m500.player.Overview
import com.ixrovik.m500.player.PlayerState
import com.ixrovik.m500.player.StreamSel
import com.ixrovik.m500.prov.ProvenanceJson
import com.ixrovik.m500.viz.OverviewView

class PlayerActivity : Activity() {
    private lateinit var overview: OverviewView

    private lateinit var playerName: TextView
    private var fileUri: Uri? = null
    private var usOverview: Overview? = null
    /**
     * Used for the heard output-length estimate and as the fallback source rate when no overview
     * is displayed.
     */
    private var primaryRate = 500_000

    private var micUri: Uri? = null
    private var micOverview: Overview? = null
    /**
     * Chooses which stream a raw cut reads from and which band the dialog uses to offer a reduced
     * rate.
     */
    private var displayedSource: StreamSel = StreamSel.US

    /**
     * Keeps the most recent renderer so the progress sheet's Cancel handler can flag it through
     * this field.
     */
    private var clipRenderer: OfflineClipRenderer? = null
    /**
     * Copied into both the as-heard spec and the provenance recipe, so the saved clip records the
     * mic shift that was applied.
     */
    private var micOffsetFrames = 0.0

    private fun showClipFormatDialog() {
        val selection = overview.currentSelection() ?: return
        val mode = PlayerState.mode.value
        val divisor = PlayerState.speedDivisor.value
        val (selUsStart, selUsEnd) = selUsRange(selection)
        // With no mic loaded the stream selection is ignored and only the primary stream is used.
        val effSel = if (micUri == null) StreamSel.US else PlayerState.streamSel.value
        // Two output channels only when both streams are selected and a mic is present; every
        // other case is mono.
        val channels = if (effSel == StreamSel.BOTH && micUri != null) 2 else 1
        val outFrames = ClipMath.expectedOutFrames(selUsEnd - selUsStart, mode, divisor, primaryRate)
        // Estimates two bytes per sample per channel plus a fixed 44 bytes, e.g. 96000 frames in
        // stereo gives 2*96000*2+44 = 384044 bytes.
        val heardBytes = 2L * outFrames * channels + 44
        // Assumes the heard output runs at 48000 frames per second, so 96000 frames reads as 2.0
        // s.
        val heardSec = outFrames / 48000.0
        // Selection length in frames of the displayed source, which is the unit of the raw
        // estimates.
        val ffSel = selection.second - selection.first
        // Falls back to the primary rate when no overview is displayed
        val srcRate = displayedOverview()?.sampleRate ?: primaryRate
        val rawSec = ffSel.toDouble() / srcRate
        // The narrowest candidate factor that still holds 2.2x the band hi (Nyquist + filter
        // transition to bin the whole occupied band honestly)
        val bandHi = bandFlowFor(displayedSource).value?.hiHz
        // Example: srcRate 500000 and hi 40000 Hz need at least 88000; 62500 is too low, 125000
        // and 250000 both divide 500000, so the minimum, 125000, is picked. No candidate qualifies
        // when there is no band or none fits.
        val fitRate = bandHi?.let { hi ->
            listOf(62500, 125000, 250000)
                .filter { it < srcRate && srcRate % it == 0 && it >= 2.2 * hi }
                .minOrNull()
        }

        val prefs = getSharedPreferences("m500", MODE_PRIVATE)
        // Only a stored "raw" preselects raw; a missing or any other value falls back to heard.
        val preIdx = when (prefs.getString("clipFormat", "heard")) {
            "raw" -> 1
            else -> 0
        }
        // Selections spanning fewer than 256 in selUsRange units cannot be rendered as heard, so
        // that option is disabled and raw is forced as the initial check below.
        val heardImpossible = selUsEnd - selUsStart < 256
        val heardRadio = RadioButton(this).apply { id = View.generateViewId(); if (heardImpossible) isEnabled = false }
        val rawRadio = RadioButton(this).apply { id = View.generateViewId() }
        val group = RadioGroup(this).apply {
            addView(heardRadio); addView(rawRadio)
            check(if (preIdx == 1 || heardImpossible) rawRadio.id else heardRadio.id)
        }
        val cByIdx = prefs.getString("clipContainer", "wav")
        val wavRadio = RadioButton(this).apply { id = View.generateViewId(); text = getString(R.string.clip_container_wav) }
        val flacRadio = RadioButton(this).apply { id = View.generateViewId(); text = getString(R.string.clip_container_flac) }
        val containerGroup = RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            addView(wavRadio); addView(flacRadio)
            check(if (cByIdx == "flac") flacRadio.id else wavRadio.id)
        }
        val fullRadio = RadioButton(this).apply { id = View.generateViewId(); text = getString(R.string.clip_rate_full, srcRate / 1000) }
        // Shows 0 when no reduced rate fits, but refresh hides the whole rate group in that case.
        val bandRadio = RadioButton(this).apply { id = View.generateViewId(); text = getString(R.string.clip_rate_band, (fitRate ?: 0) / 1000) }
        val rateGroup = RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            addView(fullRadio); addView(bandRadio)
            check(if (prefs.getString("clipRate", "full") == "band")
                bandRadio.id else fullRadio.id)
        }
        // Reads only the groups' current checks, so it can run before the dialog exists. Example
        // for the band estimate: ffSel 1000000 at 500000 with fitRate 125000 divides by 4 to
        // 250000 frames, or 500044 bytes.
        val refresh: () -> Unit = {
            val flac = containerGroup.checkedRadioButtonId == flacRadio.id
            val rawPicked = group.checkedRadioButtonId == rawRadio.id
            rateGroup.visibility = if (rawPicked && fitRate != null) View.VISIBLE else View.GONE
            val hb = if (flac) flacBytes(heardBytes) else heardBytes
            heardRadio.text = getString(R.string.clip_format_heard) +
                "\n" + fmtEstimate(heardSec, hb, flac) +
                (if (heardImpossible) " — " + getString(R.string.clip_outside_us) else "")
            val bandPicked = rawPicked && fitRate != null && rateGroup.checkedRadioButtonId == bandRadio.id
            val rf = if (bandPicked) ffSel / (srcRate / fitRate!!) else ffSel
            val rb = 2L * rf + 44
            rawRadio.text = getString(R.string.clip_format_raw) +
                "\n" + fmtEstimate(rawSec, if (flac) flacBytes(rb) else rb, flac)
        }
        // Fills the labels once before the listeners are attached, so the dialog opens with
        // correct estimates.
        refresh()
        group.setOnCheckedChangeListener { _, _ -> refresh() }
        containerGroup.setOnCheckedChangeListener { _, _ -> refresh() }
        rateGroup.setOnCheckedChangeListener { _, _ -> refresh() }

        val commentField = EditText(this).apply {
            hint = getString(R.string.clip_comment_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setHorizontallyScrolling(false)
            gravity = Gravity.TOP or Gravity.START
            minLines = 2
            maxLines = 6
            typeface = Typeface.MONOSPACE
            setTextColor(0xFFEEEEEE.toInt())
            setHintTextColor(0xFF888888.toInt())
        }
        val pad = (18 * resources.displayMetrics.density).toInt()
        val formatContent = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(group)
            addView(containerGroup)
            addView(rateGroup)
            addView(commentField)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.clip_format_title)
            .setView(formatContent)
            .setPositiveButton(R.string.clip_save_action) { _, _ ->
                val heard = group.checkedRadioButtonId == heardRadio.id
                val flac = containerGroup.checkedRadioButtonId == flacRadio.id
                // Banding applies only to raw cuts when a fitting rate exists, mirroring the
                // visibility rule in refresh.
                val banded = !heard && fitRate != null && rateGroup.checkedRadioButtonId == bandRadio.id
                // clipRate is written only when the rate choice was visible, so an earlier
                // band/full preference survives heard exports.
                prefs.edit()
                    .putString("clipFormat", if (heard) "heard" else "raw")
                    .putString("clipContainer", if (flac) "flac" else "wav")
                    .apply { if (!heard && fitRate != null) putString("clipRate", if (banded) "band" else "full") }
                    .apply()
                // A compact rate of 0 is passed whenever banding is off.
                runClipExport(heard, commentField.text.toString().trim(),
                    if (flac) ClipContainer.FLAC else ClipContainer.WAV,
                    if (banded) fitRate!! else 0)
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun runClipExport(heard: Boolean, extraComment: String,
                              container: ClipContainer, compactRate: Int) {
        // Re-reads the selection at save time and returns without feedback if it has been cleared.
        val selection = overview.currentSelection() ?: return
        // Name falls back from the player label to the URI's last path segment, then to a fixed
        // name.
        val displayName = playerName.text?.toString()?.takeIf { it.isNotEmpty() }
            ?: fileUri?.lastPathSegment ?: "recording.wav"
        val (selUsStart, selUsEnd) = selUsRange(selection)
        val effSel = if (micUri == null) StreamSel.US else PlayerState.streamSel.value
        val asHeardSpec: ClipRenderCore.AsHeardSpec?
        val rawUri: Uri?
        val rawStartFrame: Long
        val rawEndFrame: Long
        val rawDewhite: PlayerState.Band?
        if (heard) {
            // Same 256 threshold the dialog uses to disable heard, checked again here because the
            // selection is re-read.
            if (selUsEnd - selUsStart < 256) { toast(getString(R.string.clip_outside_us)); return }
            // Snapshots every playback setting at the moment of saving; a missing overview
            // contributes a peak of 0.
            asHeardSpec = ClipRenderCore.AsHeardSpec(
                selStartUs = selUsStart,
                selEndUs = selUsEnd,
                mode = PlayerState.mode.value,
                speedDivisor = PlayerState.speedDivisor.value,
                streamSel = effSel,
                heterodyneHz = PlayerState.heterodyneHz.value,
                gainDb = PlayerState.gainDb.value,
                normalize = PlayerState.normalize.value,
                usMax = usOverview?.peakAbs ?: 0,
                micMax = micOverview?.peakAbs ?: 0,
                dewhiteUs = PlayerState.bandUs.value,
                dewhiteMic = PlayerState.bandMic.value,
                micShiftFrames = micOffsetFrames
            )
            rawUri = null; rawStartFrame = 0L; rawEndFrame = 0L; rawDewhite = null
        } else {
            asHeardSpec = null
            // Raw cuts read the mic URI only while the mic is displayed, otherwise the primary
            // file.
            rawUri = (if (displayedSource == StreamSel.MIC) micUri else fileUri)!!
            rawStartFrame = selection.first; rawEndFrame = selection.second
            rawDewhite = bandFlowFor(displayedSource).value
        }
        // The recipe's parent is the mic only for raw mic cuts; as-heard clips always name the
        // primary file, even when they mix in the mic.
        val parentUri = (if (!heard && displayedSource == StreamSel.MIC) micUri else fileUri)!!
        val recipe = ProvenanceJson.ClipRecipe(
            method = if (heard) "as_heard" else "raw",
            selStart = selUsStart, selEnd = selUsEnd,
            rawSelStart = selection.first, rawSelEnd = selection.second,
            stream = if (heard) when (effSel) {
                // As-heard clips label the effective stream selection, while raw clips label the
                // displayed source.
                StreamSel.MIC -> "mic"; StreamSel.BOTH -> "both"; else -> "us"
            } else if (displayedSource == StreamSel.MIC) "mic" else "us",
            speedDivisor = PlayerState.speedDivisor.value,
            mode = PlayerState.mode.value.name,
            heterodyneHz = PlayerState.heterodyneHz.value.toDouble(),
            gainDb = PlayerState.gainDb.value.toDouble(),
            normalize = PlayerState.normalize.value,
            dewhiteUs = PlayerState.bandUs.value?.loHz?.toDouble(),
            dewhiteHiUs = PlayerState.bandUs.value?.hiHz?.toDouble(),
            dewhiteMic = PlayerState.bandMic.value?.loHz?.toDouble(),
            dewhiteHiMic = PlayerState.bandMic.value?.hiHz?.toDouble(),
            micShiftFrames = micOffsetFrames,
            0,
            0
        )
        // Modal progress sheet; cancelling flags the renderer
        val pad = (16 * resources.displayMetrics.density).toInt()
        val sheet = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        val prog = ProgressBar(this,
            null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false; max = 100
        }
        sheet.addView(TextView(this).apply {
            typeface = Typeface.MONOSPACE
            setTextColor(0xFF888888.toInt())
            text = getString(R.string.clip_rendering)
        })
        sheet.addView(prog, LinearLayout.LayoutParams(-1, -2).apply { topMargin = (12 * resources.displayMetrics.density).toInt() })
        val renderer = OfflineClipRenderer(contentResolver)
        clipRenderer = renderer
        // Not cancelable, so back or an outside tap cannot dismiss it; only the Cancel button
        // does, and that also flags the renderer.
        val sheetDialog = AlertDialog.Builder(this)
            .setTitle(R.string.clip_rendering)
            .setView(sheet)
            .setCancelable(false)
            .setNegativeButton(R.string.action_cancel) { _, _ ->
                clipRenderer?.setCancelled(true)
            }
            .create()
        sheetDialog.show()
        // Rendering and saving run off the main thread; every UI change is posted back through the
        // main-looper handler.
        Thread({
            val ui = Handler(Looper.getMainLooper())
            // Polls the renderer's progress while the sheet is showing
            val poller = Thread {
                // The loop ends once the sheet is dismissed on the UI thread, which happens on
                // success, failure or Cancel.
                while (sheetDialog.isShowing) {
                    ui.post { prog.progress = renderer.progressPct }
                    Thread.sleep(100)
                }
            }
            // Daemon so a still-sleeping poller cannot keep the process alive after the worker
            // finishes.
            poller.isDaemon = true
            poller.start()
            // Any exception from rendering or saving ends up in onFailure instead of escaping the
            // worker thread.
            runCatching {
                val payload = if (heard) renderer.renderAsHeard(
                    asHeardSpec!!,
                    container,
                    compactRate) else renderer.renderStraightCut(
                    rawUri!!,
                    rawStartFrame,
                    rawEndFrame,
                    rawDewhite,
                    container,
                    compactRate)
                // saveClip returns a pair: the first value is shown in the success toast, the
                // second is kept as sharedClipUri.
                outDir().saveClip(displayName, payload.pcm.clipWriteTarget(payload.sampleRate),
                    payload.sampleRate, recipe, extraComment, container.ext, parentUri)
            }.onSuccess { result ->
                sharedClipUri = result.second
                ui.post { sheetDialog.dismiss(); collapseFab(); toast(getString(R.string.clip_saved, result.first)) }
            }.onFailure { e ->
                ui.post {
                    sheetDialog.dismiss()
                    // Known failure types get specific messages; anything else falls into the last
                    // branch, which uses the exception message or, if that is null, the class
                    // name.
                    when (e) {
                        is FileOutputCancelled -> toast(getString(R.string.clip_cancelled))
                        is ClipTooLarge -> toast(getString(R.string.clip_too_large, e.message ?: ""))
                        is SourceChanged -> toast(getString(R.string.source_tree_changed, e.message ?: ""))
                        else -> toast(getString(R.string.stream_network_denied, e.message ?: e.javaClass.simpleName))
                    }
                }
            }
        }, "m500-clip").start()
    }
}
