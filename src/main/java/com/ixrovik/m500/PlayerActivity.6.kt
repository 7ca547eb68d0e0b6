/*
 * Exports a selected audio clip on a background thread and reports the result on the UI thread. It
 * also throttles the spectrogram tile requests for the overview viewport. In runClipExport the
 * renderer writes the clip first. buildClipManifest then builds a signed manifest, which is
 * embedded in the file for FLAC (appendFlacProvenance) or saved through the repository for WAV,
 * where the comment becomes a separate note. The final UI block clears clipRenderer and either
 * toasts the failure or shows showClipSavedDialog. Viewport changes store pendingViewport, and
 * flushViewportRequest turns it into a numbered tile request, either at once or after a 60 ms
 * delay.
 */
package com.ixrovik.m500

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.ProgressBar
import android.widget.TextView
import com.ixrovik.m500.player.ClipContainer
import com.ixrovik.m500.player.ClipNaming
import com.ixrovik.m500.player.ClipRenderCore
import com.ixrovik.m500.player.FlacMeta
import com.ixrovik.m500.player.OfflineClipRenderer
import com.ixrovik.m500.player.PlayerState
import com.ixrovik.m500.player.StreamSel
import com.ixrovik.m500.prov.ClipChunk
import com.ixrovik.m500.prov.KeystoreSigner
import com.ixrovik.m500.prov.NoteChunk
import com.ixrovik.m500.prov.ProvenanceJson
import com.ixrovik.m500.viz.BandBar
import com.ixrovik.m500.viz.OverviewView
import com.ixrovik.m500.viz.SpectroTiler
import com.ixrovik.m500.viz.ViewportMath
import java.io.RandomAccessFile

class PlayerActivity : Activity() {

    companion object

    /**
     * Passed unchanged into every TileRequest built by requestTile.
     */
    private var autoContrast = false
    private lateinit var bandBar: BandBar
    /**
     * Reset to null on the UI thread when an export finishes, whatever its outcome.
     */
    private var clipRenderer: OfflineClipRenderer? = null
    private var fileUri: Uri? = null
    /**
     * Uptime of the last tile request sent. Starting at 0 means the first viewport change passes
     * the 60 ms check and is sent at once.
     */
    private var lastTileReqMs = 0L
    private var micUri: Uri? = null
    internal lateinit var overview: OverviewView
    /**
     * Latest viewport. It is never cleared, so each flush sends the most recent value.
     */
    private var pendingViewport: ViewportMath.Viewport? = null
    /**
     * Incremented only when a request is actually sent, so every sent TileRequest carries a larger
     * number than the one before.
     */
    private var tileSeq = 0L
    private var displayedSource = StreamSel.US
    private val throttleHandler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks can cancel a trailing flush that was queued
     * earlier.
     */
    private val trailingRequest = Runnable { flushViewportRequest() }

    // ----- Clip export, provenance and share ------------------------------
    // Background body of the clip export: renders the clip, attaches the
    // provenance and the optional comment, then reports the outcome on the
    // UI thread. The rendered clip is kept even when provenance or the
    // comment could not be written.

    private fun runClipExport(
        parentUri: Uri,
        container: ClipContainer,
        displayName: String,
        recipeSeed: ProvenanceJson.ClipRecipe,
        comment: String,
        bar: ProgressBar,
        heard: Boolean,
        renderer: OfflineClipRenderer,
        spec: ClipRenderCore.AsHeardSpec?,
        rawUri: Uri?,
        rawStart: Long, rawEnd: Long, rawBand: PlayerState.Band, outRate: Int,
        label: TextView,
        dialog: AlertDialog
    ) {
        // Throttled progress: at most 20 UI updates per second, posted to the
        // main thread.
        var lastBarMs = 0L
        // Runs on the render thread and posts to the UI thread. Updates less than 50 ms after the
        // previous one are dropped, so the last fraction may never be shown. For example, f =
        // 0.456 shows 45.
        val progress: (Float) -> Unit = { f ->
            val now = SystemClock.uptimeMillis()
            if (now - lastBarMs >= 50) {
                lastBarMs = now
                runOnUiThread { bar.progress = (f * 100).toInt().coerceIn(0, 100) }
            }
        }

        // Resolve the parent identity and the existing names once.
        val parentIdentity = RecordingsRepository.clipParentIdentity(this, parentUri)
        val siblingNames = RecordingsRepository.queryDisplayNames(this)
        val ext = if (container == ClipContainer.FLAC) ".flac" else ".wav"
        // The clip name comes from displayName, the names already present and the container
        // extension.
        val clipName = ClipNaming.next(displayName, siblingNames, ext)

        // 1. Render the clip. A clip that couldn't be written is a hard error.
        val result = runCatching {
            // The non-null assertions sit inside runCatching, so a missing URI or spec becomes a
            // failed result instead of a crash.
            if (heard) {
                renderer.renderAsHeard(
                    fileUri!!,
                    micUri,
                    spec!!,
                    clipName,
                    progress,
                    container
                )
            } else {
                renderer.renderRaw(
                    rawUri!!,
                    rawStart,
                    rawEnd,
                    rawBand,
                    clipName,
                    progress,
                    outRate,
                    container,
                    recipeSeed.srcStream
                )
            }
        }
        // Null after a render failure, which skips the provenance and comment phases below.
        val rendered = result.getOrNull()

        // 2. Provenance: FLAC embeds it in the file, WAV saves the manifest
        // through the repository.
        var provFailed = false
        var noteFailed = false
        if (rendered != null && !isFinishing) {
            // Posted asynchronously, so the label change may show up after the manifest work has
            // already started.
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                label.text = getString(R.string.clip_prov_saving)
                bar.progress = 0
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
            }
            // Built on this background thread. When the manifest is null, provenance counts as
            // failed but the rendered clip is kept.
            val manifest = buildClipManifest(rendered, parentIdentity, recipeSeed)
            // Progress updates in the WAV save path are not throttled.
            if (container == ClipContainer.WAV) {
                // A missing manifest counts as a failed save.
                provFailed =
                    manifest == null ||
                        RecordingsRepository.saveClipManifest(
                            this@PlayerActivity,
                            rendered.uri,
                            manifest
                        ) { f -> runOnUiThread { bar.progress = (f * 100).toInt().coerceIn(0, 100) } } !is
                            RecordingsRepository.OpResult.Success
            } else {
                // appendFlacProvenance is reached only with a non-null manifest, so ensureKey has
                // already run in buildClipManifest.
                provFailed =
                    manifest == null || !appendFlacProvenance(rendered, manifest, comment)
                // The comment is written together with the provenance, so it
                // fails along with it.
                noteFailed = provFailed && comment.isNotBlank()
            }
            // Runs after every provenance attempt that was made, whether it succeeded or not.
            RecordingsRepository.invalidateProbe(rendered.uri)
        }

        // 3. WAV clips get the comment as a separate note after the
        // provenance step.
        if (container == ClipContainer.WAV &&
            rendered != null &&
            comment.isNotBlank() &&
            !isFinishing
        ) {
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                label.text = getString(R.string.clip_comment_saving)
                bar.progress = 0
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
            }
            // Blocks this background thread. Any result other than Success marks the comment as
            // failed.
            val noteOutcome = RecordingsRepository.saveNote(
                this@PlayerActivity, rendered.uri, comment
            ) { f -> runOnUiThread { bar.progress = (f * 100).toInt().coerceIn(0, 100) } }
            if (noteOutcome is RecordingsRepository.OpResult.Success) {
                RecordingsRepository.invalidateProbe(rendered.uri)
            } else {
                noteFailed = true
            }
        }

        // The dialog is dismissed and clipRenderer cleared before the isFinishing check, so both
        // happen even when the activity is closing.
        runOnUiThread {
            try { dialog.dismiss() } catch (_: Throwable) {}
            clipRenderer = null
            if (isFinishing || isDestroyed) return@runOnUiThread
            // A render failure is shown with its message, or an empty string when the exception
            // has none.
            result.exceptionOrNull()?.let { e ->
                toast(getString(R.string.clip_failed, e.message ?: ""))
            }
            // Returns when rendering failed, so selection mode is kept and no saved dialog
            // appears.
            val res = result.getOrNull() ?: return@runOnUiThread
            exitSelectionMode()
            // Partial failures: the clip itself is complete either way, each
            // failed phase gets its own notice.
            if (provFailed) {
                toast(getString(R.string.clip_prov_failed))
            }
            if (noteFailed) {
                toast(getString(R.string.clip_comment_failed))
            }
            // Tell the user when another stream was requested but the clip
            // was rendered from the "us" stream.
            if (heard && recipeSeed.srcStream != "us" && res.srcStreamUsed == "us") {
                // Shown only for as-heard clips where the recipe asked for a stream other than
                // "us" but the renderer reported "us".
                toast(getString(R.string.clip_mic_fallback))
            }
            showClipSavedDialog(res)
        }
    }

    /**
     * Builds the signed clip manifest.
     *
     * Null when the parent identity or the PCM digest is missing, or when
     * the signer cannot be set up; the caller reports that as a partial
     * failure.
     */
    private fun buildClipManifest(
        res: OfflineClipRenderer.Result,
        parent: ProvenanceJson.ClipParent?,
        recipeSeed: ProvenanceJson.ClipRecipe
    ): ProvenanceJson.ClipManifest? {
        // Without a PCM digest there is nothing for the manifest to bind to, so the result is
        // null.
        val pcmSha = res.pcmSha256 ?: return null
        if (parent == null) return null
        return try {
            // Creating the signer or ensureKey can throw. The catch below turns that into null.
            val signer = KeystoreSigner(this)
            signer.ensureKey()
            // The PCM byte size is outFrames × 2 × channels. For example, 48000 frames × 2 × 2 =
            // 192000. The recipe copy replaces the requested rate, channels and source stream with
            // the values the renderer actually used.
            ProvenanceJson.ClipManifest(
                ProvenanceJson.ClipAudio(
                    res.sampleRate,
                    res.channels,
                    res.outFrames * 2 * res.channels,
                    pcmSha
                ),
                parent,
                recipeSeed.copy(
                    rateHz = res.sampleRate,
                    channels = res.channels,
                    srcStream = res.srcStreamUsed
                ),
                System.currentTimeMillis(),
                ProvenanceJson.Signing(
                    "SHA256withECDSA",
                    "secp256r1",
                    signer.keyAlias,
                    signer.securityLevel,
                    signer.publicKeySha256,
                    "chunk:PCRT",
                    signer.attested
                )
            )
        } catch (_: Throwable) {
            null // caller reports partial failure; the clip file is complete
        }
    }

    private fun appendFlacProvenance(
        res: OfflineClipRenderer.Result,
        manifest: ProvenanceJson.ClipManifest,
        comment: String
    ): Boolean {
        return try {
            val signer = KeystoreSigner(this)
            val provBytes = ProvenanceJson.writeClip(manifest)
                .toByteArray(Charsets.UTF_8)
            // The signature covers exactly the UTF-8 bytes that are embedded, so the manifest must
            // not be serialized again after this point.
            val provSig = signer.sign(provBytes)
            // The signing certificate chain travels with the signed manifest.
            val chain = signer.certificateChainPem()
                .toByteArray(Charsets.US_ASCII)
            // Copied into an ArrayList so note chunks can be appended after the provenance chunks.
            val blocks = ArrayList(
                ClipChunk.buildClipChunks(provBytes, provSig, chain)
            )
            if (comment.isNotBlank()) {
                val now = System.currentTimeMillis()
                // pcmSha256!! holds here, because a manifest, and so this call, exists only when
                // the digest was non-null.
                val noteEntry = ProvenanceJson.Note(
                    null, comment,
                    now,
                    now,
                    1,
                    res.pcmSha256!!,
                    res.outFrames * 2 * res.channels
                )
                val noteBytes = ProvenanceJson.writeNote(noteEntry)
                    .toByteArray(Charsets.UTF_8)
                // The note is signed on its own, and no certificate chain is passed with it.
                blocks += NoteChunk.buildNoteChunks(noteBytes, signer.sign(noteBytes), null)
            }
            // The descriptor is reopened through its /proc/self/fd path to get a FileChannel. A
            // null descriptor throws, and the catch turns that into false.
            contentResolver.openFileDescriptor(res.uri, "rw")!!.use { pfd ->
                RandomAccessFile("/proc/self/fd/" + pfd.fd, "rw").use { raf ->
                    FlacMeta.appendBlocks(raf.channel, blocks)
                }
            }
            // True only when serialization, signing and appending all completed.
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Dialog after export: clip name, duration and size, with Share / Done.
     *
     * When the file size can't be read it is estimated from the PCM size
     * plus a 44-byte header.
     */
    private fun showClipSavedDialog(res: OfflineClipRenderer.Result) {
        // Duration in seconds. For example, 96000 frames at 48000 Hz gives 2.0.
        val secs = res.outFrames.toDouble() / res.sampleRate
        // If the size cannot be read, it is estimated instead. For example, 48000 stereo frames
        // give 192000 + 44 = 192044 bytes.
        val size = runCatching {
            contentResolver.openFileDescriptor(res.uri, "r")?.use { it.statSize }
        }.getOrNull() ?: (res.outFrames * 2 * res.channels + 44)
        // The MIME type depends only on the display name's extension. Anything not ending in .flac
        // is treated as WAV.
        val mime = if (res.displayName.endsWith(".flac", ignoreCase = true)) {
            "audio/flac"
        } else {
            "audio/x-wav"
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.clip_saved_title)
            .setMessage(
                getString(R.string.clip_saved_msg, res.displayName) +
                    "\n" + clock(secs) + " · " +
                    RecordingListAdapter.formatSize(size)
            )
            .setPositiveButton(R.string.menu_share) { _, _ ->
                RecordingsRepository.share(this, res.uri, res.displayName, mime)
            }
            .setNegativeButton(R.string.clip_done, null)
            .show()
    }

    // ----- Overview viewport and tiling -----------------------------------

    /**
     * Viewport changed. The band bar follows every change; tile requests are
     * throttled to one per 60 ms, with a trailing request so the last
     * viewport is always rendered.
     */
    private fun onViewportChanged(t0: Long, t1: Long, f0: Double, f1: Double) {
        // Follows every change without throttling, unlike the tile requests.
        bandBar.setFreqRange(f0, f1)
        pendingViewport = ViewportMath.Viewport(t0, t1, f0, f1)
        val now = SystemClock.uptimeMillis()
        // Example: last request at 1000 ms, change at 1030 ms. 30 < 60, so a flush is queued for
        // 1090 ms. A further change at 1050 ms replaces it with one at 1110 ms.
        if (now - lastTileReqMs >= 60) {
            flushViewportRequest()
        } else {
            throttleHandler.removeCallbacks(trailingRequest)
            throttleHandler.postDelayed(trailingRequest, 60)
        }
    }

    private fun flushViewportRequest() {
        val vp = pendingViewport ?: return
        // The timestamp is set before requesting, so the throttle window starts from this send.
        lastTileReqMs = SystemClock.uptimeMillis()
        requestTile(vp)
    }

    private fun requestTile(vp: ViewportMath.Viewport) {
        // Tiles are requested from the tiler of the displayed source.
        val tiler = tilerFor(displayedSource) ?: return
        val w = overview.width
        val h = overview.height
        // Returns before incrementing tileSeq while the view has no size yet.
        if (w == 0 || h == 0) return
        tileSeq += 1
        tiler.request(
            SpectroTiler.TileRequest(
                vp.t0, vp.t1, vp.f0, vp.f1,
                w, h, tileSeq, autoContrast
            )
        )
    }

}
