/*
 * Hosts the player screen for one recording, named by the launching intent's data URI, with an
 * optional companion mic recording passed by extras. onCreate binds every view first, then reads
 * the intent and the auto-contrast preference, disables the controls, shows the opening status and
 * wires callbacks, and only then opens the engine and probes metadata. The nullable engine,
 * renderer, scope, tilers and overviews start empty. Two runnables are posted through one
 * main-looper Handler: one for viewport requests and one that turns the clip LED back to its off
 * colour.
 */
package com.ixrovik.m500

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.ixrovik.m500.player.OfflineClipRenderer
import com.ixrovik.m500.player.Overview
import com.ixrovik.m500.player.PlaybackEngine
import com.ixrovik.m500.player.StreamSel
import com.ixrovik.m500.prov.TagInfo
import com.ixrovik.m500.viz.BandBar
import com.ixrovik.m500.viz.OverviewView
import com.ixrovik.m500.viz.SpectroTiler
import com.ixrovik.m500.viz.ViewportMath
import com.ixrovik.m500.viz.WaveformView
import kotlinx.coroutines.CoroutineScope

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
        overview.setStatus(getString(R.string.opening))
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
    }
}
