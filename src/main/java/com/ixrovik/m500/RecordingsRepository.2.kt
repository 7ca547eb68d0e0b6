/*
 * Runs long recording operations (provenance verification, redaction, location-proof export and
 * note saving) on named worker threads and reports the results on the UI thread. Most entry points
 * first show a non-cancelable dialog with a 0–100 horizontal bar and then start the thread.
 * Progress callbacks are posted back with runOnUiThread. When the work ends, the dialog is
 * dismissed, nothing more happens if the activity is finishing, and the outcome becomes a toast, a
 * result dialog or a share. Note editing has three steps: read the current note, open the editor,
 * then save. A save that needs consent stores a retry in NoteConsentBridge.pending.
 */
package com.ixrovik.m500

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.ixrovik.m500.RecordingsRepository.OpResult
import com.ixrovik.m500.RecordingsRepository.RedactOutcome as RepoRedact
import com.ixrovik.m500.prov.ProvenanceVerifier
import com.ixrovik.m500.prov.VerifyResult

/** Run the provenance verifier off the UI thread and show the result dialog. */
fun showVerifyDialog(activity: Activity, uri: Uri, companionUri: Uri? = null) {
    // Density converts dp to pixels; at density 2.0 the 16 dp padding becomes 32 px.
    val dp = activity.resources.displayMetrics.density
    val pad = (16 * dp).toInt()

    // The bar is determinate with range 0..100, so the verifier's fractional progress is scaled
    // into whole percents below.
    val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        .apply { isIndeterminate = false; max = 100 }
    val msg = TextView(activity).apply {
        typeface = Typeface.MONOSPACE
        setTextColor(0xFF888888.toInt())
        text = activity.getString(R.string.verify_running)
    }
    val body = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, pad, pad, pad)
        addView(msg)
        addView(bar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = (12 * dp).toInt() })
    }
    // setCancelable(false) keeps the dialog up until the worker dismisses it, so a running
    // verification can't be backed out of.
    val dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.verify_running)
        .setView(body)
        .setCancelable(false)
        .create()
    dialog.show()

    // The thread must not touch views directly; every bar update and the final result are posted
    // through runOnUiThread.
    Thread({
        // If resolving the clip parent throws, the parent becomes null and verification still runs
        // without it.
        val clipParent = runCatching {
            RecordingsRepository.resolveClipParentUri(activity, uri)
        }.getOrNull()
        // Any exception from verify becomes a null result, which showVerifyResult reports as a
        // read failure.
        val result = runCatching {
            ProvenanceVerifier.verify(
                activity.contentResolver,
                uri,
                { progress -> activity.runOnUiThread {
                    // The fraction becomes a clamped percent: 0.347 gives 34, and an out-of-range
                    // 1.02 gives 102, pinned to 100.
                    bar.progress = (progress * 100).toInt().coerceIn(0, 100)
                }},
                companionUri,
                clipParent,
            )
        }.getOrNull()
        activity.runOnUiThread {
            // The dismiss is wrapped in runCatching because the dialog's window may already be
            // gone if the activity was torn down while the thread ran.
            runCatching { dialog.dismiss() }
            // No result dialog is shown on a finishing activity, but the background work has still
            // completed.
            if (!activity.isFinishing) showVerifyResult(activity, result)
        }
    }, "m500-verify").start()
}

/**
 * Maps the outcome to a dialog: null means a read failure, noProvenance gives a single message,
 * and otherwise the verdict headline is followed by one block per check.
 */
private fun showVerifyResult(activity: Activity, result: VerifyResult?) {
    // The null test comes first so the later branches can dereference result, and noProvenance is
    // checked before ok.
    val resId = when {
        result == null -> R.string.lib_read_failed
        result.noProvenance -> R.string.no_provenance
        result.ok -> R.string.verify_ok
        else -> R.string.verify_bad
    }
    val body = when {
        result == null -> activity.getString(R.string.lib_read_failed)
        result.noProvenance -> activity.getString(R.string.no_provenance)
        else -> buildString {
            append(activity.getString(resId))
            append("\n\n")
            // Each check becomes "✓ name" or "✗ name". A non-empty detail goes on its own line
            // indented four spaces, and an empty detail adds no line.
            for (c in result.checks) {
                append(if (c.passed) "✓ " else "✗ ")
                append(c.name)
                if (c.detail.isNotEmpty()) { append("\n    "); append(c.detail) }
                append('\n')
            }
        }
    }
    AlertDialog.Builder(activity)
        .setTitle(R.string.verify_result)
        .setMessage(body)
        .setPositiveButton(R.string.action_ok, null)
        .show()
}

/**
 * Redact→share with the redaction running off the UI thread behind a
 * progress dialog.
 */
fun showRedactShareDialog(activity: Activity, uri: Uri, displayName: String) {
    val dp = activity.resources.displayMetrics.density
    val pad = (16 * dp).toInt()
    val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        .apply { isIndeterminate = false; max = 100 }
    val msg = TextView(activity).apply {
        typeface = Typeface.MONOSPACE
        setTextColor(0xFF888888.toInt())
        text = activity.getString(R.string.redact_running)
    }
    val body = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, pad, pad, pad)
        addView(msg)
        addView(bar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = (12 * dp).toInt() })
    }
    val dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.redact_running)
        .setView(body)
        .setCancelable(false)
        .create()
    dialog.show()

    Thread({
        // prepareRedactedCopy reports problems as a Failure outcome rather than being wrapped in
        // runCatching here.
        val outcome = RecordingsRepository.prepareRedactedCopy(
            activity, uri, displayName, onProgress = { p ->
                activity.runOnUiThread { bar.progress = (p * 100).toInt().coerceIn(0, 100) }
            },
        )
        activity.runOnUiThread {
            runCatching { dialog.dismiss() }
            // This return leaves only the posted lambda, so nothing is shared or toasted once the
            // activity is finishing.
            if (activity.isFinishing) return@runOnUiThread
            when (outcome) {
                is RepoRedact.Redacted ->
                    RecordingsRepository.share(activity, outcome.uri, outcome.displayName)
                is RepoRedact.NothingToRedact -> {
                    // Nothing to strip: share the clip as-is, and say so.
                    toastCenter(activity, activity.getString(R.string.nothing_to_redact))
                    // The original uri and name are shared unchanged, because no redacted copy
                    // exists.
                    RecordingsRepository.share(activity, uri, displayName)
                }
                is RepoRedact.PlaintextV02 ->
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.verify_result)
                        .setMessage(R.string.redact_v02)
                        .setPositiveButton(R.string.action_ok, null)
                        .show()
                is RepoRedact.Failure ->
                    toastCenter(activity, activity.getString(R.string.redact_failed, outcome.message))
            }
        }
    }, "m500-redact").start()
}

/**
 * Redact both clips of a matched mic+us pair and share them together
 * in one share sheet.
 */
fun showRedactShareBoth(activity: Activity, us: Recording, mic: Recording) {
    val dp = activity.resources.displayMetrics.density
    val pad = (16 * dp).toInt()
    val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        .apply { isIndeterminate = false; max = 100 }
    val msg = TextView(activity).apply {
        typeface = Typeface.MONOSPACE
        setTextColor(0xFF888888.toInt())
        text = activity.getString(R.string.redact_running)
    }
    val body = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, pad, pad, pad)
        addView(msg)
        addView(bar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = (12 * dp).toInt() })
    }
    val dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.redact_running)
        .setView(body)
        .setCancelable(false)
        .create()
    dialog.show()

    Thread({
        // Sequential, each half of the bar: us 0–50%, mic 50–100%.
        fun one(rec: Recording, base: Float) =
            RecordingsRepository.prepareRedactedCopy(
                activity, rec.uri, rec.displayName, onProgress = { p ->
                    activity.runOnUiThread {
                        // Each clip fills half the bar: with mic at base 0.5 and p = 0.4, progress
                        // is (0.5 + 0.2) × 100 = 70.
                        bar.progress = ((base + p / 2f) * 100).toInt().coerceIn(0, 100)
                    }
                },
            )
        // The us clip is finished before mic starts, and mic is processed even if us failed,
        // because both outcomes are examined together afterwards.
        val usOut = one(us, 0f)
        val micOut = one(mic, 0.5f)
        activity.runOnUiThread {
            runCatching { dialog.dismiss() }
            if (activity.isFinishing) return@runOnUiThread
            val outs = listOf(usOut to us, micOut to mic)
            // The first failure in list order wins, so when both fail only the us message is
            // shown.
            val failure = outs.firstOrNull { it.first is RepoRedact.Failure }
                ?.first as? RepoRedact.Failure
            // Precedence: any failure stops everything, then any PlaintextV02 blocks the share,
            // and only then are both clips shared.
            if (failure != null) {
                toastCenter(activity, activity.getString(R.string.redact_failed, failure.message))
            } else if (outs.any { it.first is RepoRedact.PlaintextV02 }) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.verify_result)
                    .setMessage(R.string.redact_v02)
                    .setPositiveButton(R.string.action_ok, null)
                    .show()
            } else {
                // Redacted copies where produced, the original otherwise;
                // both go out in one multi-share.
                val uris = outs.map { (out, rec) ->
                    (out as? RepoRedact.Redacted)?.uri ?: rec.uri
                }
                // The multi-share is labelled with the us clip's display name.
                RecordingsRepository.shareMultiple(activity, uris, us.displayName)
            }
        }
    }, "m500-redact-both").start()
}

/**
 * Export the location proof of a clip off the UI thread and share it
 * as a JSON file.
 */
fun exportLocationProofAndShare(activity: Activity, uri: Uri, displayName: String) {
    // There is no progress dialog here. An exception from the export becomes null and takes the
    // failure-toast branch.
    Thread({
        val out = runCatching {
            RecordingsRepository.exportLocationProof(activity, uri, displayName)
        }.getOrNull()
        activity.runOnUiThread {
            if (activity.isFinishing) return@runOnUiThread
            if (out != null) {
                toastCenter(activity, activity.getString(R.string.proof_exported))
                // The extension is stripped case-insensitively: "take1.WAV" becomes
                // "take1.location-proof.json", while "take1.mp3" keeps its full name and becomes
                // "take1.mp3.location-proof.json".
                val base = if (displayName.endsWith(".wav", ignoreCase = true))
                    displayName.dropLast(4) else displayName
                RecordingsRepository.share(
                    activity, out, "$base.location-proof.json", "application/json",
                )
            } else {
                toastCenter(activity, activity.getString(R.string.proof_failed))
            }
        }
    }, "m500-proof").start()
}

/** Screen-centered short toast. */
private fun toastCenter(activity: Activity, message: String) {
    // Gravity CENTER with zero offsets places the short toast in the middle of the screen.
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).apply {
        setGravity(Gravity.CENTER, 0, 0)
    }.show()
}

/**
 * Attach / replace / remove a recording's note. The current note is read
 * on a background thread; the editor then opens on the UI thread. Save and
 * delete run behind a progress dialog.
 */
fun showNoteEditDialog(
    activity: Activity,
    uri: Uri,
    displayName: String,
    onSaved: () -> Unit,
) {
    // Reading runs off the UI thread. A failed probe or a missing note both give an empty string,
    // so the editor then opens blank.
    Thread({
        val current = runCatching {
            ProvenanceVerifier.probe(activity.contentResolver, uri)
        }.getOrNull()?.noteText ?: ""
        activity.runOnUiThread {
            // The editor is built only on a live activity, and onSaved is passed through to the
            // eventual save.
            if (!activity.isFinishing) buildNoteDialog(activity, uri, displayName, current, onSaved)
        }
    }, "m500-note-read").start()
}

private fun buildNoteDialog(
    activity: Activity, uri: Uri, displayName: String, current: String, onSaved: () -> Unit,
) {
    val dp = activity.resources.displayMetrics.density
    val pad = (18 * dp).toInt()
    // The existing note is preloaded, and setSelection at text.length puts the cursor after it.
    val input = EditText(activity).apply {
        setText(current)
        // Multi-line text with sentence capitalisation; wraps by width.
        inputType = android.text.InputType.TYPE_CLASS_TEXT or
            android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        // Turning off horizontal scrolling makes long lines wrap, and the box grows from 3 to 8
        // lines before it scrolls.
        setHorizontallyScrolling(false)
        gravity = Gravity.TOP or Gravity.START
        minLines = 3
        maxLines = 8
        hint = activity.getString(R.string.note_hint)
        typeface = Typeface.MONOSPACE
        setTextColor(0xFFEEEEEE.toInt())
        setHintTextColor(0xFF888888.toInt())
        setSelection(text.length)
    }
    val wrap = LinearLayout(activity).apply {
        setPadding(pad, pad / 2, pad, 0)
        addView(input)
    }
    val builder = AlertDialog.Builder(activity)
        .setTitle(R.string.note_edit)
        .setView(wrap)
        .setPositiveButton(R.string.note_save) { _, _ ->
            runSaveNote(activity, uri, displayName, input.text.toString(), onSaved)
        }
        .setNegativeButton(R.string.action_cancel, null)
    // Delete is offered only when a non-blank note exists. It saves empty text, which runSaveNote
    // reports as a deletion.
    if (current.isNotBlank()) {
        builder.setNeutralButton(R.string.note_delete) { _, _ ->
            runSaveNote(activity, uri, displayName, "", onSaved)
        }
    }
    builder.show()
}

/**
 * The shared save path for both Save and Delete. It may call itself again later through the
 * consent retry stored below.
 */
private fun runSaveNote(
    activity: Activity, uri: Uri, displayName: String, text: String, onSaved: () -> Unit,
) {
    val dp = activity.resources.displayMetrics.density
    val pad = (16 * dp).toInt()
    val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        .apply { isIndeterminate = false; max = 100 }
    val msg = TextView(activity).apply {
        typeface = Typeface.MONOSPACE
        setTextColor(0xFF888888.toInt())
        setText(R.string.note_saving)
    }
    val body = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, pad, pad, pad)
        addView(msg)
        addView(bar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = (12 * dp).toInt() })
    }
    val dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.note_saving)
        .setView(body)
        .setCancelable(false)
        .create()
    dialog.show()

    Thread({
        // When saveNote needs user consent, the pending action re-enters
        // runSaveNote once the consent sheet returns.
        val result = RecordingsRepository.saveNote(activity, uri, text) { p ->
            activity.runOnUiThread { bar.progress = (p * 100).toInt().coerceIn(0, 100) }
        }
        activity.runOnUiThread {
            runCatching { dialog.dismiss() }
            if (activity.isFinishing) return@runOnUiThread
            when (result) {
                is OpResult.Success -> {
                    // This runs before onSaved, so whatever onSaved triggers sees the uri's probe
                    // state already invalidated.
                    RecordingsRepository.invalidateProbe(uri)
                    // A blank text, including whitespace only, is reported as a deletion rather
                    // than a save.
                    toastCenter(activity, activity.getString(
                        if (text.isBlank()) R.string.note_deleted else R.string.note_saved,
                    ))
                    onSaved()
                }
                is OpResult.NeedsConsent -> {
                    // The retry repeats the same save with the same text and callback. It is
                    // stored before the consent sheet launches, so it is in place when the result
                    // returns.
                    NoteConsentBridge.pending = {
                        runSaveNote(activity, uri, displayName, text, onSaved)
                    }
                    runCatching {
                        // Request code 7 identifies the note-save consent result.
                        activity.startIntentSenderForResult(
                            result.intentSender, 7, null, 0, 0, 0,
                        )
                    }.onFailure {
                        // If the sheet can't be launched, the stored retry is cleared so no stale
                        // save can fire later.
                        NoteConsentBridge.pending = null
                        toastCenter(activity, activity.getString(R.string.note_save_failed))
                    }
                }
                is OpResult.Failure ->
                    toastCenter(activity, activity.getString(R.string.note_save_failed) + ": " + result.message)
            }
        }
    }, "m500-note-save").start()
}
