/*
 * Hosts the player screen for one recording, named by the launching intent's data URI, with an
 * optional companion mic recording passed by extras. onCreate binds every view first, then reads
 * the intent and the auto-contrast preference, disables the controls, shows the opening status and
 * wires callbacks, and only then opens the engine and probes metadata. The nullable engine,
 * renderer, scope, tilers and overviews start empty. Two runnables are posted through one
 * main-looper Handler: one for viewport requests and one that turns the clip LED back to its off
 * colour.
 *
 * Opens a recording in a playback engine off the UI thread, then wires the player screen to it. A
 * MIC stream can be paired with the recording and aligned by an offset read from both files'
 * provenance manifests. Once the engine is delivered on the UI thread, it is published to
 * PlaybackHold and settings that survive from PlayerState are copied onto it. Overviews are then
 * loaded from cache or scanned on a second thread, US first and MIC second, and each is handed to
 * the views and the engine. View callbacks turn gestures into seeks, loop markers, heterodyne
 * tuning and band changes for whichever source is displayed.
 *
 * Connects the player screen's sliders and buttons to the shared PlayerState and to an optional
 * PlaybackEngine. Each control handler writes the new value into PlayerState first, passes it to
 * the engine if one exists, and then restyles the affected buttons. Speed and heterodyne mode are
 * coupled on 500 kHz files: a stretched speed forces expansion mode, and engaging heterodyne first
 * resets the divisor to 1. The spectrogram can show either of two per-source Overview objects, and
 * swapping between them carries the time window across and re-clamps the frequency axis. Zoom mode
 * shows the band bar and the auto-contrast button, and asks for a tile of the current viewport.
 *
 * Drives a two-stream (US and MIC) playback screen. Each stream's frequency band lives in a shared
 * PlayerState flow: renderBandState pushes both bands to the engine, then mirrors one onto the
 * overview, band bar and chip. While zoomed, a selection mode shows a strip with the clip's
 * duration and Save/Tag buttons. Selections are in the displayed stream's samples and are mapped
 * to US samples before cutting. Back leaves selection first, then zoom, then the activity.
 *
 * Builds and runs clip export for the player screen. A format dialog offers an as-heard render of
 * the current selection or a raw cut of the displayed stream. It also offers a container, an
 * optional reduced rate and a comment, and shows size estimates that refresh on every change.
 * Saving stores those choices in shared preferences and calls runClipExport. That method snapshots
 * the live PlayerState values into a render spec and a provenance recipe, then hands them to the
 * background runClipExport behind a modal progress sheet. The fields hold the loaded
 * primary and mic sources, their overviews and which one is displayed; the latest renderer is kept
 * so the sheet's Cancel button can reach it.
 *
 * Exports a selected audio clip on a background thread and reports the result on the UI thread. It
 * also throttles the spectrogram tile requests for the overview viewport. In runClipExport the
 * renderer writes the clip first. buildClipManifest then builds a signed manifest, which is
 * embedded in the file for FLAC (appendFlacProvenance) or saved through the repository for WAV,
 * where the comment becomes a separate note. The final UI block clears clipRenderer and either
 * toasts the failure or shows showClipSavedDialog. Viewport changes store pendingViewport, and
 * flushViewportRequest turns it into a numbered tile request, either at once or after a 60 ms
 * delay.
 *
 * Plays back a recording and keeps its views in sync with shared playback state. On start it
 * collects the PlayerState flows on a main-thread scope and pushes each value into the overview,
 * waveform and transport views. On stop it cancels that scope. PlaybackHold decides whether
 * leaving the screen pauses the engine and whether destroying the activity stops the hold service.
 * Positions arrive as file samples and become clocks through primaryRate, with the speed divisor
 * scaling them to session time.
 *
 * Runs the player screen's zoomed-overview follow, clip indicator and tag handling. Each position
 * update goes through maybeFollowPlayhead. It stays idle for a short time after a seek, using
 * skipAtMs and skipTargetSample. Otherwise it pages the viewport, clears any throttled
 * pendingViewport and requests tiles. probeMetadata fills primaryRole and tagsForFile on a
 * background thread. renderTags and both tag dialogs then read those values. A successful save
 * re-probes, so the list and markers refresh. Every background thread hands its result back
 * through runOnUiThread and stops there if the activity is finishing.
 *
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
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.ixrovik.m500.player.ClipContainer
import com.ixrovik.m500.player.ClipMath
import com.ixrovik.m500.player.ClipNaming
import com.ixrovik.m500.player.ClipRenderCore
import com.ixrovik.m500.player.FlacMeta
import com.ixrovik.m500.player.OfflineClipRenderer
import com.ixrovik.m500.player.Overview
import com.ixrovik.m500.player.OverviewScanner
import com.ixrovik.m500.player.PlaybackControl
import com.ixrovik.m500.player.PlaybackEngine
import com.ixrovik.m500.player.PlayerMode
import com.ixrovik.m500.player.PlayerState
import com.ixrovik.m500.player.SkipMath
import com.ixrovik.m500.player.SpeedMap
import com.ixrovik.m500.player.StreamSel
import com.ixrovik.m500.player.SyncOffset
import com.ixrovik.m500.prov.ClipChunk
import com.ixrovik.m500.prov.KeystoreSigner
import com.ixrovik.m500.prov.NoteChunk
import com.ixrovik.m500.prov.ProbeResult
import com.ixrovik.m500.prov.ProvenanceJson
import com.ixrovik.m500.prov.ProvenanceVerifier
import com.ixrovik.m500.prov.TagInfo
import com.ixrovik.m500.viz.BandBar
import com.ixrovik.m500.viz.FollowMath
import com.ixrovik.m500.viz.OverviewView
import com.ixrovik.m500.viz.SpectroTiler
import com.ixrovik.m500.viz.ViewportMath
import com.ixrovik.m500.viz.WaveformView
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerActivity : Activity() {

    // Views
    private lateinit var backButton: Button
    private lateinit var playerName: TextView
    private lateinit var playerDuration: TextView
    private lateinit var srcButton: Button
    /**
     * Internal rather than private, so other code in the same module can reach it; like every
     * lateinit view it throws if read before bindViews assigns it.
     */
    internal lateinit var overview: OverviewView
    private lateinit var waveform: WaveformView
    private lateinit var playPause: Button
    private lateinit var skipBack: Button
    private lateinit var skipFwd: Button
    private lateinit var transportPrimary: TextView
    private lateinit var transportSecondary: TextView
    private lateinit var speedSeek: SeekBar
    private lateinit var speedLabel: TextView
    private lateinit var speedHint: TextView
    private lateinit var normButton: Button
    private lateinit var gainSeek: SeekBar
    private lateinit var gainLabel: TextView
    private lateinit var clipLed: View
    private lateinit var streamRow: LinearLayout
    private lateinit var streamUsButton: Button
    private lateinit var streamMicButton: Button
    private lateinit var streamBothButton: Button

    // HET row: toggle and readout.
    private lateinit var hetRow: LinearLayout
    private lateinit var hetButton: Button

    /**
     * Also internal, unlike the other HET row views.
     */
    internal lateinit var hetReadout: TextView
    private lateinit var aButton: Button
    private lateinit var bButton: Button
    private lateinit var clearButton: Button

    // Metadata disclosure panel
    private lateinit var metaToggle: Button
    private lateinit var metaPanel: View
    private lateinit var metaNoProv: TextView
    private lateinit var metaGps: TextView
    private lateinit var metaStart: TextView
    private lateinit var metaDuration: TextView
    private lateinit var metaRate: TextView
    private lateinit var metaMic: TextView
    private lateinit var metaHash: TextView
    private lateinit var metaNote: TextView
    private lateinit var metaNoteEdit: Button
    private lateinit var metaVerify: Button
    private lateinit var metaShareRedacted: Button
    private lateinit var metaExportProof: Button
    private var metaExpanded = false

    /**
     * Null until assigned, so every use has to handle the absent case.
     */
    private var engine: PlaybackEngine? = null
    private var clipRenderer: OfflineClipRenderer? = null
    private var scope: CoroutineScope? = null

    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread, which
     * clearClipLed needs because it changes a drawable that is on screen.
     */
    private val throttleHandler = Handler(Looper.getMainLooper())
    private val trailingRequest = Runnable { flushViewportRequest() }

    private lateinit var exportButton: Button
    private var fileUri: Uri? = null
    /**
     * Stays 0 when the launching intent carries no date extra.
     */
    private var dateModified = 0L
    private var primaryRole: String? = null
    private var tileSeq = 0L
    private var displayedSource: StreamSel = StreamSel.US
    private var chipShows: StreamSel? = null
    private lateinit var autoButton: Button
    private var autoContrast = false

    // Spectrogram tilers and overviews per stream
    private var usTiler: SpectroTiler? = null
    private var micTiler: SpectroTiler? = null
    private var usOverview: Overview? = null
    private var micOverview: Overview? = null
    /**
     * Separate flags per stream, so one stream's tiler can fail while the other keeps working.
     */
    private var usTilerFailed = false
    private var micTilerFailed = false

    private lateinit var zoomButton: Button
    private var micUri: Uri? = null
    private var micDateModified = 0L
    private var micOffsetFrames = 0.0
    private var primaryRate = 500_000
    private var totalSamples = 0L

    // Tags for the open file
    private var tagsForFile: List<TagInfo> = emptyList()
    private var skipTargetSample = -1L
    private var skipAtMs = 0L
    private lateinit var tagChip: TextView

    // Selection strip
    private lateinit var selectionStrip: LinearLayout
    private lateinit var selDurationLabel: TextView
    private lateinit var selTagButton: Button
    private lateinit var selSaveButton: Button
    private lateinit var selCancelButton: Button

    // Band bar and band chip
    private lateinit var bandBar: BandBar
    private lateinit var bandChip: TextView

    // Clip LED; clearClipLed resets it to its off colour.
    private val clearClipLed = Runnable { clipLedBg.setColor(0xFF333333.toInt()) }
    private lateinit var clipLedBg: GradientDrawable

    // Viewport requests are throttled; trailingRequest flushes the last pending one.
    private var pendingViewport: ViewportMath.Viewport? = null
    private var lastTileReqMs = 0L

    /**
     * Order matters here: bindViews must run before any view is touched, and the controls are
     * disabled and the status set before the engine is opened, so nothing can be pressed while the
     * file is loading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        bindViews()

        fileUri = intent.data
        dateModified = intent.getLongExtra(EXTRA_DATE_MODIFIED, 0L)
        // The mic URI is parsed only when the extra is present; without it micUri stays null.
        micUri = intent.getStringExtra(EXTRA_MIC_URI)?.let { Uri.parse(it) }
        micDateModified = intent.getLongExtra(EXTRA_MIC_DATE_MODIFIED, 0L)
        // The title falls back from the name extra to the URI's last path segment and then to an
        // empty string, so a URI whose path ends in "bat01.wav" shows "bat01.wav" when no name is
        // passed.
        val name = intent.getStringExtra(EXTRA_NAME) ?: fileUri?.lastPathSegment ?: ""
        playerName.text = name

        // Auto-contrast preference
        autoContrast = getSharedPreferences("m500", MODE_PRIVATE)
            .getBoolean("zoomAutoContrast", false)

        backButton.setOnClickListener {
            // Finish only when the back ladder has nothing left to step back.
            if (!backLadderStep()) finish()
        }
        metaToggle.setOnClickListener { toggleMetadata() }

        setControlsEnabled(false)
        overview.status = getString(R.string.opening)
        // Wired only after bindViews, because it needs the views to exist.
        wireViewCallbacks()

        // Copied into a local val so Kotlin can smart-cast it to non-null; the mutable property
        // itself can't be smart-cast.
        val uri = fileUri
        // Without a URI there is nothing to play, so the activity shows a toast and finishes, and
        // the return keeps openEngine from running.
        if (uri == null) {
            toast(getString(R.string.player_open_failed))
            finish()
            return
        }
        // Both calls get the same non-null URI, and the engine is opened before metadata is
        // probed.
        openEngine(uri)
        probeMetadata(uri)
    }

    /**
     * Assigns every lateinit view from the layout and builds the LED and chip backgrounds in code,
     * so their colours can be changed at run time through the GradientDrawable references.
     */
    private fun bindViews() {
        backButton = findViewById(R.id.backButton)
        playerName = findViewById(R.id.playerName)
        playerDuration = findViewById(R.id.playerDuration)
        srcButton = findViewById(R.id.srcButton)
        zoomButton = findViewById(R.id.zoomButton)
        autoButton = findViewById(R.id.autoButton)
        exportButton = findViewById(R.id.exportButton)
        overview = findViewById(R.id.overview)
        bandBar = findViewById(R.id.bandBar)
        bandChip = findViewById(R.id.bandChip)
        tagChip = findViewById(R.id.tagChip)
        selectionStrip = findViewById(R.id.selectionStrip)
        selDurationLabel = findViewById(R.id.selDurationLabel)
        selTagButton = findViewById(R.id.selTagButton)
        selSaveButton = findViewById(R.id.selSaveButton)
        selCancelButton = findViewById(R.id.selCancelButton)
        waveform = findViewById(R.id.waveform)
        streamRow = findViewById(R.id.streamRow)
        streamUsButton = findViewById(R.id.streamUsButton)
        streamMicButton = findViewById(R.id.streamMicButton)
        streamBothButton = findViewById(R.id.streamBothButton)
        skipBack = findViewById(R.id.skipBack)
        playPause = findViewById(R.id.playPause)
        skipFwd = findViewById(R.id.skipFwd)
        transportPrimary = findViewById(R.id.transportPrimary)
        transportSecondary = findViewById(R.id.transportSecondary)
        speedSeek = findViewById(R.id.speedSeek)
        speedLabel = findViewById(R.id.speedLabel)
        speedHint = findViewById(R.id.speedHint)
        normButton = findViewById(R.id.normButton)
        gainSeek = findViewById(R.id.gainSeek)
        gainLabel = findViewById(R.id.gainLabel)
        clipLed = findViewById(R.id.clipLed)
        hetRow = findViewById(R.id.hetRow)
        hetButton = findViewById(R.id.hetButton)
        hetReadout = findViewById(R.id.hetReadout)
        aButton = findViewById(R.id.aButton)
        bButton = findViewById(R.id.bButton)
        clearButton = findViewById(R.id.clearButton)
        metaToggle = findViewById(R.id.metaToggle)
        metaPanel = findViewById(R.id.metaPanel)
        metaNoProv = findViewById(R.id.metaNoProv)
        metaGps = findViewById(R.id.metaGps)
        metaStart = findViewById(R.id.metaStart)
        metaDuration = findViewById(R.id.metaDuration)
        metaRate = findViewById(R.id.metaRate)
        metaMic = findViewById(R.id.metaMic)
        metaHash = findViewById(R.id.metaHash)
        metaNote = findViewById(R.id.metaNote)
        metaNoteEdit = findViewById(R.id.metaNoteEdit)
        metaVerify = findViewById(R.id.metaVerify)
        metaShareRedacted = findViewById(R.id.metaShareRedacted)
        metaExportProof = findViewById(R.id.metaExportProof)

        // Held in clipLedBg, so the colour can later be set on this drawable directly, without
        // looking the view up again.
        clipLedBg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFF333333.toInt())
        }
        clipLed.background = clipLedBg
        bandChip.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Converts 10 dp to pixels, so on a density-2.0 screen the corners are 20 px.
            cornerRadius = 10f * resources.displayMetrics.density
            setColor(0xFF222222.toInt())
        }

    }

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
                PlaybackHold.controller = newEngine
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
                newEngine.setSpeedDivisor(PlayerState.speedDivisor.value)
                newEngine.setGainDb(PlayerState.gainDb.value)
                newEngine.setMode(PlayerState.mode.value)
                newEngine.setHeterodyneHz(PlayerState.heterodyneHz.value)
                // With no MIC stream, a saved MIC or BOTH choice is forced back to US in both the
                // state and the engine.
                val sel = if (micSnapshot == null) StreamSel.US else PlayerState.streamSel.value
                PlayerState.streamSel.value = sel
                newEngine.setStreamSel(sel)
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
        if (cachedUs == null) overview.status = null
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
        overview.status = null
        waveform.overview = ov
        if (displayedSource == StreamSel.US) overview.overview = ov
        engine?.setOverview(ov)
        engine?.setNormalize(PlayerState.normalize.value)
        normButton.isEnabled = true
        updateNormStyle()
    }

    /**
     * The MIC overview reaches the engine and reaches the overview view only when MIC is the
     * displayed source.
     */
    private fun onMicOverviewReady(ov: Overview) {
        micOverview = ov
        engine?.setMicOverview(ov)
        if (displayedSource == StreamSel.MIC) overview.overview = ov
    }

    private fun wireViewCallbacks() {
        // Overview taps go through usSampleOfDisplayFraction because the view may be showing MIC;
        // waveform taps use a plain fraction.
        overview.onSeek = { frac ->
            seekToUsSample(usSampleOfDisplayFraction(frac))
        }
        waveform.onSeek = { frac ->
            seekToFraction(frac.toFloat())
        }
        overview.onTune = { hz ->
            PlayerState.heterodyneHz.value = hz.toFloat()
            engine?.setHeterodyneHz(hz.toFloat())
        }
        // Loop markers are always stored as US sample indices, whatever source is displayed, and
        // applyLoop then applies the new range.
        overview.onMarkerDragged = { isA, frac ->
            val markerSample = usSampleOfDisplayFraction(frac)
            val flow = if (isA) PlayerState.loopA else PlayerState.loopB
            flow.value = markerSample
            applyLoop()
        }
        overview.onViewportChanged = { t0, t1, f0, f1 ->
            onViewportChanged(t0, t1, f0, f1)
        }
        overview.onSelectionChanged = { t0, t1 ->
            updateSelectionLabel(t0, t1)
        }
        // Band edits go to the flow of the displayed source, so US and MIC each keep their own
        // band.
        bandBar.onBandChanged = { lo, hi ->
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

        gainSeek.max = GAIN_MAX_DB - GAIN_MIN_DB   // maps progress 0..36 → −12..+24 dB via progress−12dB
        // The stored gain is rounded, shifted by 12 and clamped to the slider range; for example,
        // 30.4 dB rounds to 30, becomes 42 and is clamped to 36, which shows as +24 dB.
        gainSeek.progress = (
                PlayerState.gainDb.value.roundToInt() - GAIN_MIN_DB
                ).coerceIn(0, gainSeek.max)
        updateGainLabel(PlayerState.gainDb.value.roundToInt())
        gainSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                val db = progress + GAIN_MIN_DB
                updateGainLabel(db)
                // When progress is set in code, only the label changes, so state is not written
                // back and the engine is not called.
                if (!fromUser) return
                PlayerState.gainDb.value = db.toFloat()
                engine?.setGainDb(db.toFloat())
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
                            .setAction(PlaybackHoldService.ACTION_START)
                            .putExtra(PlaybackHoldService.EXTRA_GEN, PlaybackHold.generation)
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
        streamUsButton.setTextColor(if (s == StreamSel.US) ACCENT else DIM)
        streamMicButton.setTextColor(if (s == StreamSel.MIC) ACCENT else DIM)
        streamBothButton.setTextColor(if (s == StreamSel.BOTH) ACCENT else DIM)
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
        overview.overview = ov  // swap first, then fit the viewport to the new source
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
        overview.playheadFraction = displayFraction(PlayerState.position.value.fileSample)
        overview.markerA = displayFractionOrNull(PlayerState.loopA.value)
        overview.markerB = displayFractionOrNull(PlayerState.loopB.value)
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
        srcButton.setTextColor(if (displayedSource == StreamSel.MIC) CYAN else DIM)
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
        zoomButton.setTextColor(if (on) ACCENT else DIM)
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
        autoButton.setTextColor(if (autoContrast) ACCENT else DIM)
    }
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
        val dur = if (abs(listen - srcSec) > 1e-6)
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
            setHintTextColor(DIM)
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
                selUsStart = selUsStart,
                selUsEnd = selUsEnd,
                mode = PlayerState.mode.value,
                divisor = PlayerState.speedDivisor.value,
                sel = effSel,
                heterodyneHz = PlayerState.heterodyneHz.value,
                gainDb = PlayerState.gainDb.value,
                normalize = PlayerState.normalize.value,
                usPeakAbs = usOverview?.peakAbs ?: 0,
                micPeakAbs = micOverview?.peakAbs ?: 0,
                bandUs = PlayerState.bandUs.value,
                bandMic = PlayerState.bandMic.value,
                micOffsetFrames = micOffsetFrames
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
            type = if (heard) "as_heard" else "raw",
            selUsStart = selUsStart, selUsEnd = selUsEnd,
            selSrcStart = selection.first, selSrcEnd = selection.second,
            srcStream = if (heard) when (effSel) {
                // As-heard clips label the effective stream selection, while raw clips label the
                // displayed source.
                StreamSel.MIC -> "mic"; StreamSel.BOTH -> "both"; else -> "us"
            } else if (displayedSource == StreamSel.MIC) "mic" else "us",
            divisor = PlayerState.speedDivisor.value,
            mode = PlayerState.mode.value.name,
            heterodyneHz = PlayerState.heterodyneHz.value.toDouble(),
            gainDb = PlayerState.gainDb.value.toDouble(),
            normalize = PlayerState.normalize.value,
            bandUsLoHz = PlayerState.bandUs.value?.loHz?.toDouble(),
            bandUsHiHz = PlayerState.bandUs.value?.hiHz?.toDouble(),
            bandMicLoHz = PlayerState.bandMic.value?.loHz?.toDouble(),
            bandMicHiHz = PlayerState.bandMic.value?.hiHz?.toDouble(),
            micOffsetFrames = micOffsetFrames,
            outputRate = 0,
            outputChannels = 0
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
        val label = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            setTextColor(DIM)
            text = getString(R.string.clip_rendering)
        }
        sheet.addView(label)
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
                clipRenderer?.cancelled = true
            }
            .create()
        sheetDialog.show()
        // Rendering and saving run off the main thread; every UI change is posted back through the
        // main-looper handler.
        // Rendering and saving run off the main thread.
        Thread({
            runClipExport(parentUri, container, displayName, recipe, extraComment, prog, heard, renderer,
                asHeardSpec, rawUri, rawStartFrame, rawEndFrame, rawDewhite, compactRate, label, sheetDialog)
        }, "m500-clip").start()
    }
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
        rawStart: Long, rawEnd: Long, rawBand: PlayerState.Band?, outRate: Int,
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
                    outputRate = res.sampleRate,
                    outputChannels = res.channels,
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
        overview.playheadFraction = displayFraction(s)
        waveform.playheadFraction = if (totalSamples > 0L) s.toFloat() / totalSamples else 0f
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
        normButton.setTextColor(if (PlayerState.normalize.value) ACCENT else DIM)
    }

    private fun updateHetStyle() {
        val on = PlayerState.mode.value == PlayerMode.HETERODYNE
        hetButton.setTextColor(if (on) CYAN else DIM)
        overview.heterodyneEnabled = on && primaryRate == 500_000
        hetButton.alpha = if (!on && PlayerState.speedDivisor.value >= 2) 0.4f else 1f
    }
    override fun onStart() {
        super.onStart()
        // A new scope is built on every start because onStop cancels the previous one.
        // SupervisorJob keeps one failing collector from cancelling the others, and the Main
        // dispatcher lets collectors touch views directly.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope = s
        s.launch { PlayerState.position.collect(PositionCollector(this@PlayerActivity)) }
        s.launch { PlayerState.scanProgress.collect(ScanProgressCollector(this@PlayerActivity)) }
        s.launch { PlayerState.lastClipAtMs.collect(ClipCollector(this@PlayerActivity)) }
        s.launch { PlayerState.heterodyneHz.collect(HeterodyneCollector(this@PlayerActivity)) }
        s.launch { PlayerState.loopA.collect(MarkerACollector(this@PlayerActivity)) }
        s.launch { PlayerState.loopB.collect(MarkerBCollector(this@PlayerActivity)) }
        s.launch { PlayerState.bandUs.collect(BandStateCollector(this@PlayerActivity)) }
        s.launch { PlayerState.bandMic.collect(BandStateCollector(this@PlayerActivity)) }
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
        if (requestCode == REQ_CONSENT) {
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

    internal fun renderPosition(p: PlayerState.Position) {
        overview.playheadFraction = displayFraction(p.fileSample)
        waveform.playheadFraction = p.fraction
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
        overview.tags = tagsForFile.map { t ->
            val s = tagStreamSel(t)
            // Each tag's start and end are mapped by convertTime from its recorded stream into the
            // displayed stream's sample domain.
            longArrayOf(
                convertTime(t.t0Sample, s, displayedSource),
                convertTime(t.t1Sample, s, displayedSource),
            )
        }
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
                .endsWith(RecordingsRepository.MIC_SUFFIX, ignoreCase = true) ||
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
            setTextColor(CYAN)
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
            gravity = Gravity.TOP or Gravity.START
            minLines = 2
            maxLines = 6
            typeface = Typeface.MONOSPACE
            setTextColor(0xFFEEEEEE.toInt())
            setHintTextColor(DIM)
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(hint)
            addView(edit)
        }
        // The note is trimmed on save, so one made only of spaces is stored empty.
        AlertDialog.Builder(this)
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
        val bar = ProgressBar(
            this, null, android.R.attr.progressBarStyleHorizontal
        ).apply { isIndeterminate = false; max = 100 }
        val msg = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            setTextColor(DIM)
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
        val dlg = AlertDialog.Builder(this)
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
                        NoteConsentBridge.pending = {
                            runSaveTag(uri, stream, sel, rate, band, tagText)
                        }
                        runCatching {
                            // The consent result comes back under REQ_CONSENT.
                            startIntentSenderForResult(result.intentSender, REQ_CONSENT, null, 0, 0, 0)
                        }.onFailure {
                            // If the launch fails, the stored retry is cleared so a stale save
                            // cannot run later.
                            NoteConsentBridge.pending = null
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
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.tag_list_title)
            .setItems(items) { _, which -> jumpToTag(tags[which]) }
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        // Long-press → delete.
        dialog.listView?.setOnItemLongClickListener { adapterView, view, which, id ->
            tagItemLongClicked(dialog, tags, adapterView, view, which, id)
        }
        dialog.show()
    }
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
                        NoteConsentBridge.pending = { runDeleteTag(targetUri, uuid) }
                        val launched = runCatching {
                            startIntentSenderForResult(result.intentSender, REQ_CONSENT, null, 0, 0, 0)
                        }
                        // If launching the intent sender throws, the parked retry is cleared so it
                        // cannot run later, and a failure is reported.
                        if (launched.isFailure) {
                            NoteConsentBridge.pending = null
                            toast(getString(R.string.tag_failed))
                        }
                    }
                    is RecordingsRepository.OpResult.Failure -> toast(getString(R.string.tag_failed))
                }
            }
        }, "m500-tag-delete").start()
    }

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
                stem + RecordingsRepository.MIC_SUFFIX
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
        /**
         * Intent keys read in onCreate; each is optional, with null or 0 as its fallback.
         */
        const val EXTRA_NAME = "com.ixrovik.m500.extra.NAME"
        const val EXTRA_DATE_MODIFIED = "com.ixrovik.m500.extra.DATE_MODIFIED"

        // Optional mic companion recording
        const val EXTRA_MIC_URI = "m500.micUri"
        const val EXTRA_MIC_DATE_MODIFIED = "m500.micDateModified"

        /**
         * Written as Long literals because values such as 0xFF00E5FF exceed Int.MAX_VALUE; toInt
         * keeps the same 32 bits as an ARGB colour.
         */
        private const val CYAN = 0xFF00E5FF.toInt()
        private const val ACCENT = 0xFFFC8961.toInt()
        private const val DIM = 0xFF888888.toInt()
        /**
         * The gain range runs from 12 dB of cut to 24 dB of boost, a 36 dB span in total.
         */
        private const val GAIN_MIN_DB = -12
        private const val GAIN_MAX_DB = 24

        /**
         * Both are millisecond delays meant for use with throttleHandler.
         */
        private const val CLIP_HOLD_MS = 1500L
        private const val VIEWPORT_THROTTLE_MS = 60L
        /**
         * The literal is a Long because it exceeds Int range; toInt keeps the same 32 ARGB bits,
         * giving an opaque red colour int.
         */
        private const val C_RED = 0xFFFF1744.toInt()
        /** Request code for the consent flows (tag save and delete, note save); NoteConsentBridge runs the retry. */
        const val REQ_CONSENT: Int = 7
    }
}
