/*
 * Draws a spectrogram overview bitmap in a custom View and turns touches into seek, tune,
 * marker-drag, viewport and selection callbacks for a host. Property setters store state and
 * invalidate. onDraw branches on viewMode into drawScrub or drawZoom, and each of these first
 * writes the drawT0/drawT1/drawF0/drawF1 window that sx and fy read, then layers the grid,
 * markers, band, tags and either the readout or the selection. onTouchEvent branches the same way:
 * scrub touches map x straight to a fraction of the view width, while zoom touches work through
 * the viewT0..viewF1 viewport, which pinch, pan and double-tap reset rewrite through
 * applyViewport. sourceNyquistHz, set together with overview, bounds every frequency mapping, and
 * one Runnable carries the deferred zoom-mode tap seek.
 */
package com.ixrovik.m500.viz

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.ixrovik.m500.player.Overview
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Spectrogram overview view with two modes.
 *
 * SCRUB mode (default): the whole overview bitmap fills the view. A tap seeks;
 * a horizontal drag scrubs (rate-limited seeks); a vertical drag retunes the
 * heterodyne frequency when heterodyne is enabled; a drag starting near marker
 * A/B moves that marker via [onMarkerDragged]. Draws a FREQUENCY GRID (y-axis
 * Hz ticks + a dashed 210 kHz anti-alias guide when the Nyquist is above
 * 210 kHz), MARKER_A/B with a shaded region, a vertical PLAYHEAD line, a
 * heterodyne-frequency line, the band overlay, tags and a TOUCH READOUT
 * (~Hz, approx dBFS, sampled from the overview bitmap).
 *
 * ZOOM mode: shows the [viewT0..viewT1] x [viewF0..viewF1] window of the
 * overview, with an optional zoom tile drawn on top at its own bounds.
 * One-finger drag pans, pinch zooms about the focal point, a single tap seeks
 * after [DOUBLE_TAP_MS], and a fast double-tap resets to the full view. In
 * selection mode one-finger drags create / edge-resize the time span
 * [selT0, selT1] instead. [isGestureActive] is true while a zoom gesture is
 * in progress.
 *
 * [markerA]/[markerB]/[playheadFraction] are overview positions ([0,1] fractions).
 */
class OverviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Chooses both the draw path in onDraw and the touch path in onTouchEvent; changes go through
     * the viewMode setter, which resets gesture state.
     */
    enum class Mode { SCRUB, ZOOM }

    /** The image to draw; null shows a scanning placeholder. */
    var overview: Overview? = null
        set(value) {
            // Assigning a new overview does not clear viewportInited, so a zoom viewport set
            // earlier is kept rather than reset to the new overview's full range.
            field = value
            // Derive Nyquist from source sample rate (e.g. 500 kHz SR → 250 kHz NYQ).
            sourceNyquistHz = if (value != null) value.sampleRate.toDouble() / 2.0
                              else DEFAULT_NYQUIST
            invalidate()
        }

    /**
     * [Mode.SCRUB] (whole-corpus view) vs [Mode.ZOOM] (zoomable viewport).
     * Switching AWAY from ZOOM clears selection state.
     */
    var viewMode: Mode = Mode.SCRUB
        set(value) {
            // The equality guard makes reassigning the current mode a no-op, so an in-flight
            // gesture is not cut off by a redundant assignment.
            if (field != value) {
                val leavingZoom = field == Mode.ZOOM && value != Mode.ZOOM
                field = value
                // Gesture flags from the old mode are dropped so the first event in the new mode
                // starts clean; a finger still down keeps sending events, but ACTION_MOVE without
                // touching is ignored in scrub.
                isGestureActive = false
                touching = false
                drag = Drag.NONE
                // Fills the viewport only the first time and only once an overview exists; later
                // entries into ZOOM reuse the last viewport.
                if (value == Mode.ZOOM) ensureViewportInit()
                // Leaving ZOOM cancels a queued tap seek and discards any selection; endSelection
                // does not call onSelectionChanged.
                if (leavingZoom) {
                    removeCallbacks(pendingTapSeek)
                    endSelection()
                }
                invalidate()
            }
        }

    /** Playhead position as a fraction of the corpus, [0,1]. Driven externally. */
    var playheadFraction: Float = 0f
        set(value) { field = value; invalidate() }

    /** Marker A / B as corpus fractions; null = unset. */
    var markerA: Float? = null
        set(value) { field = value; invalidate() }
    /**
     * Drawn as a vertical line with a "B" tab; when both markers are set, the span between them is
     * shaded regardless of their order.
     */
    var markerB: Float? = null
        set(value) { field = value; invalidate() }

    /** Heterodyne state (45 kHz carrier by default). */
    var heterodyneEnabled: Boolean = false
        set(value) { field = value; invalidate() }
    /**
     * Drawn as a horizontal line only when heterodyneEnabled is true and the Nyquist is above 210
     * kHz, matching the anti-alias guide condition.
     */
    var heterodyneFreqHz: Float = 45_000f
        set(value) { field = value; invalidate() }

    /** Scan progress shown while no overview is set: 0..1. */
    var scanProgress: Float = 1f
        set(value) { field = value; if (overview == null) invalidate() }

    /** Optional placeholder status text, replacing the scan progress. */
    var status: String? = null
        set(value) { field = value; if (overview == null) invalidate() }

    /**
     * Seek callback (corpus fraction 0..1). A scrub-mode tap calls it on release;
     * a SCRUB drag also calls it (rate-limited to one call per 100 ms).
     */
    var onSeek: ((Float) -> Unit)? = null

    /**
     * Frequency-tune callback (Hz, [1000, nyquist-25000]). Called during a
     * vertical scrub-mode drag while heterodyne is enabled.
     */
    var onTune: ((Float) -> Unit)? = null

    /** Marker drag: isA=true → markerA, false → markerB. Host updates the marker. */
    var onMarkerDragged: ((isA: Boolean, corpusFraction: Float) -> Unit)? = null

    /** Optional readout text for (freqHz, dB); null falls back to the built-in label. */
    var readoutProvider: ((freqHz: Float, db: Float) -> String?)? = null

    /**
     * Host is told of viewport changes (pinch/pan/reset).
     * Params: t0, t1 (sample bounds) and f0, f1 (Hz bounds).
     */
    var onViewportChanged: ((t0: Long, t1: Long, f0: Double, f1: Double) -> Unit)? = null

    // -- frequency band overlay -------------------------------------------------

    var bandLoHz: Double? = null
        set(value) { field = value; invalidate() }
    /**
     * drawBandOverlay needs both bounds non-null; with either null, no band is drawn.
     */
    var bandHiHz: Double? = null
        set(value) { field = value; invalidate() }

    // -- tag overlay -------------------------------------------------------------

    /** Tag spans [sStart, sEnd] in samples, drawn as a strip along the top edge. */
    var tags: List<LongArray> = emptyList()
        set(value) { field = value; invalidate() }

    // -- live auto-range placard -------------------------------------------------

    /** dB range the current zoom tile was rendered with; shown by the auto-range placard. */
    private var ztDbMin = SpectroEngine.DB_MIN
    /**
     * The -100 / -30 pair matches the default of setZoomTile, and drawAutoRangePlacard hides the
     * placard for exactly this pair.
     */
    private var ztDbMax = SpectroEngine.DB_MAX

    // -- drawing state ----------------------------------------------------------

    private val density = resources.displayMetrics.density
    /**
     * FILTER_BITMAP_FLAG gives filtered sampling when the overview and tile bitmaps are stretched
     * to the view.
     */
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val gridPaint = Paint().apply { color = 0x28FFFFFF; strokeWidth = 1f }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Sizes are multiplied by display density so text keeps its physical size; right alignment
        // lets the grid draw labels ending at w - pad.
        color = 0xA0FFFFFF.toInt(); textSize = 11f * density; textAlign = Paint.Align.RIGHT
        typeface = Typeface.MONOSPACE
    }
    private val antiAliasLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xB000E5FF.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.5f * density
        // Dash and gap lengths are scaled by density like the stroke width.
        pathEffect = DashPathEffect(
            floatArrayOf(12f * density, 8f * density), 0f)
    }
    /** Labels for the 210 kHz anti-alias guide and the heterodyne line. */
    private val cyanLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xB000E5FF.toInt(); textSize = 10f * density; textAlign = Paint.Align.LEFT
        typeface = Typeface.MONOSPACE
    }
    /** Heterodyne carrier line. */
    private val hetLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xE000E5FF.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.5f * density
    }
    /**
     * Not anti-aliased; the playhead is always a vertical line, so no diagonal edges need
     * smoothing.
     */
    private val playheadPaint = Paint().apply { color = 0xFFFC8961.toInt(); strokeWidth = 2f * density }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFC8961.toInt(); strokeWidth = 1.5f * density
    }
    /** Filled label tabs at marker tops. */
    private val markerFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFC8961.toInt(); style = Paint.Style.FILL
    }
    private val markerLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF000000.toInt(); textSize = 9f * density; textAlign = Paint.Align.CENTER
        typeface = Typeface.MONOSPACE
    }
    private val regionPaint = Paint().apply { color = 0x33FC8961 }
    private val readoutBgPaint = Paint().apply { color = 0xCC000000.toInt() }
    private val readoutTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFDDDDDD.toInt(); textSize = 11f * density; textAlign = Paint.Align.LEFT
        typeface = Typeface.MONOSPACE
    }
    private val placeholderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF888888.toInt(); textSize = 14f * density; textAlign = Paint.Align.CENTER
        typeface = Typeface.MONOSPACE
    }
    /** Frequency band overlay: dims outside [bandLoHz, bandHiHz]. */
    private val bandDimPaint = Paint().apply { color = 0x99000000.toInt() }
    private val bandEdgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xB000E5FF.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.5f * density
    }
    /** Tag strip bars. */
    private val tagPaint = Paint().apply { color = 0x8C00E5FF.toInt() }
    /**
     * dstRect, srcRect and dashPath are reused on every frame so onDraw allocates none of them;
     * dstRect is overwritten for the backdrop and again for the tile within one drawZoom.
     */
    private val dstRect = RectF()
    private val srcRect = Rect()
    private val dashPath = Path()

    /** Draw-time viewport (refreshed at the head of each draw; read by sx/fy). */
    private var drawT0 = 0.0; private var drawT1 = 1.0
    /**
     * Both draw paths overwrite these four before any sx/fy call; sx called outside onDraw, as in
     * selectionDown, sees whatever the last frame left.
     */
    private var drawF0 = 0.0; private var drawF1 = DEFAULT_NYQUIST

    /** Zoom-mode viewport in sample/Hz space. */
    private var viewT0 = 0L
    /**
     * Starting at 1 keeps the time span non-zero before ensureViewportInit runs; setViewport also
     * forces t1 to at least t0 + 1.
     */
    private var viewT1 = 1L
    private var viewF0 = 0.0
    private var viewF1 = DEFAULT_NYQUIST
    /**
     * While false, ensureViewportInit replaces the viewport with the full range; setViewport and
     * applyViewport set it to true, after which it is never reset.
     */
    private var viewportInited = false

    // Zoom tile: the incoming bitmap is copied into an owned buffer, which is
    // reused while the tile size stays the same.
    private var zoomTile: Bitmap? = null
    /**
     * clearZoomTile nulls only zoomTile, so this buffer survives and is reused by the next tile of
     * the same size.
     */
    private var zoomTileCopy: Bitmap? = null  // owned copy, reused across same-size tiles
    /**
     * Tile bounds in samples and Hz, independent of the current viewport; drawZoom maps them
     * through sx/fy each frame, so the tile stays aligned while the viewport pans away from it.
     */
    private var ztT0 = 0L; private var ztT1 = 0L
    private var ztF0 = 0.0; private var ztF1 = 0.0

    // -- gesture state (scrub) ---------------------------------------------------

    private var touchX = 0f
    private var touchY = 0f         // finger y, for the frequency-aware readout
    /**
     * Starts at 0, which drawReadout treats as unset and replaces with mid-height.
     */
    private var lastReadoutY = 0f   // last seen finger y — readout sticks here after release
    private var downX = 0f
    private var downY = 0f          // used by scrub drag-intent detection
    /**
     * True between a scrub DOWN and UP/CANCEL; drawReadout follows the finger only while it is
     * set.
     */
    private var touching = false
    // Scrub-mode drag intent: marker grab decided at DOWN, otherwise SCRUB or
    // TUNE once the finger moves past the touch slop.
    private enum class Drag { NONE, SCRUB, TUNE, MARKER_A, MARKER_B }
    private var drag = Drag.NONE
    /**
     * System touch slop in pixels, shared by scrub drag-intent detection, zoom tap-vs-move
     * detection and the double-tap distance test.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Uptime timestamp of the last throttled seek; starting at 0 lets the first scrub seek through
     * at once.
     */
    private var lastSeekMs = 0L
    /** True while a zoom-mode gesture is in progress. */
    var isGestureActive: Boolean = false
        /**
         * Only onZoomTouch writes it (true on DOWN, false on UP or CANCEL), plus the viewMode
         * setter, which clears it.
         */
        private set

    // -- gesture state (zoom: one-finger pan OR pinch) ---------------------------

    // One-finger pan in zoom mode. Kept SEPARATE from the scrub-mode
    // `drag`/`downX`/`downY`.
    private var zDownX = 0f
    private var zDownY = 0f
    private var zPanLastX = 0f
    private var zPanLastY = 0f
    /**
     * Latched on the second pointer and cleared on POINTER_UP, UP or CANCEL; while set,
     * single-finger moves do not pan.
     */
    private var zPinching = false
    /**
     * Set once the finger has moved past slop or a pinch started; on UP it suppresses the tap seek
     * and double-tap test.
     */
    private var zMoved = false

    // A single tap posts a deferred SEEK, cancelled by the next DOWN. A second
    // tap within [DOUBLE_TAP_MS] and < slop px resets the viewport instead.
    private var lastTapMs = 0L
    /**
     * Position of the previous tap-up, compared against the next tap-up for double-tap detection.
     */
    private var lastTapX = 0f
    private var lastTapY = 0f
    private var pendingTapX = 0f
    private var pendingTapT0 = 0L
    /**
     * Viewport time bounds captured at tap-up; firePendingTapSeek maps x with these instead of the
     * live viewport.
     */
    private var pendingTapT1 = 1L

    // Pinch snapshot, taken when the second pointer goes down.
    private var snapT0 = 0L
    private var snapT1 = 0L
    private var snapF0 = 0.0
    private var snapF1 = 0.0
    private var snapFocalX = 0f
    private var snapFocalY = 0f
    private var snapH0 = 0f
    /**
     * snapH0 and snapV0 are the horizontal and vertical finger separations at pinch start, kept
     * apart so each axis can scale independently.
     */
    private var snapV0 = 0f

    // Time-span SELECTION in zoom mode. Independent of the overview MARKER A/B.
    // [selT0/T1] are sample coordinates; -1L = no selection.
    var selectionMode = false
        /**
         * Set only by beginSelection and cleared by endSelection; while set, zoom drags edit the
         * selection instead of panning.
         */
        private set
    /**
     * selT0 below 0 means no selection; selT0 equal to selT1 is an empty selection that
     * currentSelection reports as null.
     */
    private var selT0 = -1L
    private var selT1 = -1L
    private enum class SelDrag { NONE, EDGE_LO, EDGE_HI, CREATE }
    /**
     * Which part of the selection the current drag moves; set on DOWN by selectionDown and cleared
     * on UP or CANCEL.
     */
    private var selDrag = SelDrag.NONE
    private val selRegionPaint = Paint().apply { color = 0x3300E5FF }      // cyan tint, 20% alpha
    private val selEdgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF00E5FF.toInt(); style = Paint.Style.STROKE; strokeWidth = 2f * density
    }
    private val selGripPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF00E5FF.toInt(); style = Paint.Style.FILL
    }

    /** Enters selection mode with no selection yet. ZOOM-only. */
    fun beginSelection() {
        // Silently ignored outside ZOOM, so selectionMode can only be true in ZOOM.
        if (viewMode != Mode.ZOOM) return
        // A tap seek queued just before entering selection mode is dropped; firePendingTapSeek
        // also bails out in selection mode.
        removeCallbacks(pendingTapSeek)
        selT0 = -1L; selT1 = -1L                       // -1 sentinel = "no selection yet"
        selDrag = SelDrag.NONE
        selectionMode = true
        invalidate()
    }
    /**
     * Public and also called by the viewMode setter when leaving ZOOM; it clears state without
     * notifying onSelectionChanged.
     */
    fun endSelection() {
        selectionMode = false
        selT0 = -1L; selT1 = -1L
        selDrag = SelDrag.NONE
        invalidate()
    }
    /** Normalized [selLo, selHi], or null when none. */
    fun currentSelection(): Pair<Long, Long>? =
        if (selT0 < 0L || selT1 == selT0) null
        else Pair(minOf(selT0, selT1), maxOf(selT0, selT1))
    /**
     * Rounds the sample under x for the live viewport and clamps it to [0, total], so a drag past
     * either view edge pins to the corpus bounds.
     */
    private fun xToSampleClamped(x: Float, total: Long): Long =
        Math.round(ViewportMath.xToSample(x, viewT0.toDouble(), viewT1.toDouble(), width))
            .coerceIn(0L, total)

    // Deferred single-tap SEEK — fires after DOUBLE_TAP_MS.
    private val pendingTapSeek = Runnable { firePendingTapSeek() }
    /**
     * Runs up to DOUBLE_TAP_MS after the tap, so mode, selection, size and overview are all
     * checked again at fire time.
     */
    private fun firePendingTapSeek() {
        if (viewMode != Mode.ZOOM || selectionMode) return
        val w = width; if (w <= 0) return
        val ov = overview ?: return
        val total = ov.totalSamples; if (total <= 0L) return
        // Uses the viewport snapshot from tap-up, so a pan or host viewport change during the
        // delay does not shift the seek target.
        val t = ViewportMath.xToSample(pendingTapX, pendingTapT0.toDouble(), pendingTapT1.toDouble(), w)
        // Divides a Double sample by the Long total to get a fraction, clamped to [0, 1] before
        // onSeek.
        onSeek?.invoke((t / total).toFloat().coerceIn(0f, 1f))
    }

    // -- coordinate helpers (scrub + zoom) --------------------------------------

    private fun sx(sample: Double): Float =
        ViewportMath.sampleToX(sample, drawT0, drawT1, width)

    /**
     * Maps Hz to a y pixel through the draw-time frequency window, so results are only meaningful
     * during or after a draw.
     */
    private fun fy(hz: Double): Float =
        ViewportMath.freqToY(hz, drawF0, drawF1, height)

    /**
     * Uses the full 0..Nyquist range, ignoring any zoom window; with Nyquist 250 kHz and height
     * 500, y = 100 gives 200 kHz, and y = 0 gives 250 kHz, clamped to 225 kHz. A Nyquist under 26
     * kHz collapses the range to 1 kHz.
     */
    private fun freqFromY(y: Float): Float =
        ((1f - (y / height).coerceIn(0f, 1f)) * sourceNyquistHz.toFloat())
            .coerceIn(1_000f, (sourceNyquistHz - 25_000.0).coerceAtLeast(1_000.0).toFloat())

    // -- public state surface -----------------------------------------------------

    /** Current viewport (sample/Hz). */
    fun currentViewport(): ViewportMath.Viewport { ensureViewportInit(); return ViewportMath.Viewport(viewT0, viewT1, viewF0, viewF1) }

    /** Overwrites the viewport. */
    fun setViewport(t0: Long, t1: Long, f0: Double, f1: Double) {
        // Unlike applyViewport, this does not call onViewportChanged and does not clamp
        // frequencies, so a host setting the viewport gets no echo callback.
        viewT0 = t0
        viewT1 = t1.coerceAtLeast(t0 + 1)
        viewF0 = f0
        viewF1 = f1
        viewportInited = true
        // Marks the viewport as set, so a later ensureViewportInit will not overwrite it.
        invalidate()
    }

    /** Installs a zoom tile + its tile bounds. Copies the bitmap into a reusable buffer. */
    fun setZoomTile(bitmap: Bitmap, t0: Long, t1: Long, f0: Double, f1: Double,
                    dbMin: Float = SpectroEngine.DB_MIN, dbMax: Float = SpectroEngine.DB_MAX) {
        val dst = zoomTileCopy
        // The owned buffer is reused only when both dimensions match; any size change allocates a
        // new ARGB_8888 bitmap and drops the old one.
        val target = if (dst != null && dst.width == bitmap.width && dst.height == bitmap.height) {
            dst
        } else {
            val fresh = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            zoomTileCopy = fresh; fresh
        }
        // Drawing with a null paint copies the caller's pixels, so the caller can recycle or reuse
        // its bitmap after this call returns.
        Canvas(target).drawBitmap(bitmap, 0f, 0f, null)
        zoomTile = target
        ztT0 = t0; ztT1 = t1; ztF0 = f0; ztF1 = f1
        // The dB range only feeds the placard; dbAtPixel always decodes the overview with the
        // fixed -100..-30 range.
        ztDbMin = dbMin; ztDbMax = dbMax
        invalidate()
    }

    /**
     * Restores the default dB pair, which together with the null tile hides the placard.
     */
    fun clearZoomTile() {
        zoomTile = null
        ztDbMin = SpectroEngine.DB_MIN; ztDbMax = SpectroEngine.DB_MAX
        invalidate()
    }

    /**
     * Does nothing without an overview, so ZOOM entered before an overview arrives stays at the
     * 0..1 and 0..DEFAULT_NYQUIST defaults until a later call.
     */
    private fun ensureViewportInit() {
        val ov = overview ?: return
        if (!viewportInited) {
            viewT0 = 0L
            // coerceAtLeast(1) keeps the time span non-zero for an empty corpus.
            viewT1 = ov.totalSamples.coerceAtLeast(1L)
            viewF0 = 0.0
            viewF1 = sourceNyquistHz
            viewportInited = true
        }
    }

    /**
     * Nyquist for the source sample rate (e.g. 250 kHz for a 500 kHz source).
     * Updated when `overview` is set; used by frequency drawing + readout + heterodyne line.
     */
    private var sourceNyquistHz: Double = DEFAULT_NYQUIST

    // -- rendering ---------------------------------------------------------------

    override fun onDraw(canvas: Canvas) {
        val w = width; val h = height
        // Skips drawing before layout, which also keeps the h and w divisions in the helpers away
        // from zero.
        if (w == 0 || h == 0) return
        val ov = overview
        if (ov == null) {
            // status replaces the percentage when set; scanProgress 0.427 shows as "scanning…
            // 43%".
            canvas.drawText(status ?: "scanning… ${(scanProgress * 100).roundToInt()}%",
                w / 2f, h / 2f, placeholderPaint)
            return
        }
        when (viewMode) {
            Mode.SCRUB -> drawScrub(canvas, ov, w, h)
            Mode.ZOOM -> drawZoom(canvas, ov, w, h)
        }
    }

    /** SCRUB mode: fit-to-view background + freq grid + markers + heterodyne overlay. */
    private fun drawScrub(canvas: Canvas, ov: Overview, w: Int, h: Int) {
        // Scrub always shows the whole corpus and 0..Nyquist, so sx spreads the full sample range
        // across the view width.
        drawT0 = 0.0; drawT1 = ov.totalSamples.coerceAtLeast(1L).toDouble()
        drawF0 = 0.0; drawF1 = sourceNyquistHz

        dstRect.set(0f, 0f, w.toFloat(), h.toFloat())
        // A null source rect stretches the whole bitmap to the view.
        canvas.drawBitmap(ov.bitmap, null, dstRect, bitmapPaint)

        // Draw order sets layering: the band dimming covers the grid and markers, and the readout
        // is drawn last so it sits on top.
        drawFreqGrid(canvas, w, h)
        drawOverlays(canvas, ov, w, h)
        drawBandOverlay(canvas, w, h)          // frequency band overlay
        drawTags(canvas, w, isZoom = false)
        drawReadout(canvas, ov, w, h)
    }

    /**
     * ZOOM mode: overview backdrop cropped to the live viewport via a dynamic
     * `srcRect`, zoom tile overlay placed by its own bounds, and selection.
     */
    private fun drawZoom(canvas: Canvas, ov: Overview, w: Int, h: Int) {
        // Needed when ZOOM was entered before an overview existed; otherwise this is a no-op.
        ensureViewportInit()
        drawT0 = viewT0.toDouble(); drawT1 = viewT1.toDouble()
        drawF0 = viewF0; drawF1 = viewF1

        val bmpBack = ov.bitmap
        val totalS = ov.totalSamples.coerceAtLeast(1L).toDouble()
        val nyq = sourceNyquistHz

        // Backdrop srcRect — project viewport → overview-bitmap pixel rect.
        val backSrcLeft = ((viewT0 / totalS) * bmpBack.width).toInt()
            .coerceIn(0, bmpBack.width - 1)
        // Example: totalS 1,000,000, bitmap width 2000, viewport 250,000..500,000 gives left 500
        // and right ceil(1000) = 1000; ceil keeps partial columns, and the lower bound of left + 1
        // keeps the rect from being empty.
        val backSrcRight = ceil((viewT1 / totalS) * bmpBack.width).toInt()
            .coerceIn(backSrcLeft + 1, bmpBack.width)
        // Row 0 of the bitmap is taken as the Nyquist end, so the top row comes from viewF1;
        // Nyquist 250 kHz, height 400 and viewF1 125 kHz give row 200.
        val backSrcTop = ((1.0 - viewF1 / nyq) * bmpBack.height).toInt()
            .coerceIn(0, bmpBack.height - 1)
        // The bottom row comes from viewF0 and is forced at least one row below the top.
        val backSrcBot = ceil((1.0 - viewF0 / nyq) * bmpBack.height).toInt()
            .coerceIn(backSrcTop + 1, bmpBack.height)
        srcRect.set(backSrcLeft, backSrcTop, backSrcRight, backSrcBot)
        dstRect.set(0f, 0f, w.toFloat(), h.toFloat())
        // The source rect snaps to whole bitmap pixels, so the backdrop edges can be off from the
        // exact viewport by up to one source pixel; the tile drawn next is placed without that
        // rounding.
        canvas.drawBitmap(bmpBack, srcRect, dstRect, bitmapPaint)

        // Tile overlay — place by the tile's own bounds, no srcRect slicing.
        val tile = zoomTile
        if (tile != null) {
            // Tile bounds go through the same sx/fy as the overlays, so a tile covering only part
            // of the viewport lands over the matching area of the backdrop.
            val tx0 = sx(ztT0.toDouble()); val tx1 = sx(ztT1.toDouble())
            val ty0 = fy(ztF1); val ty1 = fy(ztF0)  // f1 above f0 — note swap
            dstRect.set(tx0, ty0, tx1, ty1)
            canvas.drawBitmap(tile, null, dstRect, bitmapPaint)
        }

        // Overlays are drawn above the tile so markers, grid and band stay visible over it; the
        // readout is not drawn in ZOOM.
        drawFreqGrid(canvas, w, h)
        drawOverlays(canvas, ov, w, h)
        drawBandOverlay(canvas, w, h)          // frequency band overlay
        drawTags(canvas, w, isZoom = true)
        drawSelection(canvas, w, h)          // selection (ZOOM only)
        drawAutoRangePlacard(canvas, h)        // live auto-range dB
    }

    /** Tag overlay: small bars along the top edge. */
    private fun drawTags(canvas: Canvas, w: Int, isZoom: Boolean) {
        // Each tag array is read as [start, end] in samples, so every entry needs at least two
        // elements.
        if (tags.isEmpty()) return
        // ZOOM uses a 2 dp inset and a thinner 3 dp bar instead of 4 dp at the very top.
        val top = if (isZoom) 2f * density else 0f
        val barH = (if (isZoom) 3f else 4f) * density
        val minW = 2f * density
        for (t in tags) {
            // Tags entirely outside the draw-time time window are skipped; partly visible ones are
            // clipped to the view by the coerceIn calls.
            if (t[1] < drawT0 || t[0] > drawT1) continue
            val xa = sx(t[0].toDouble()).coerceIn(0f, w.toFloat())
            var xb = sx(t[1].toDouble()).coerceIn(0f, w.toFloat())
            // A minimum width of 2 dp keeps very short tags visible, without running past the
            // right edge.
            if (xb - xa < minW) xb = (xa + minW).coerceAtMost(w.toFloat())
            canvas.drawRect(xa, top, xb, top + barH, tagPaint)
        }
    }

    /**
     * Live auto-range placard in ZOOM mode: the dB band the renderer used for the
     * zoom tile, in the lower-left corner. Hidden for the default range.
     */
    private fun drawAutoRangePlacard(canvas: Canvas, h: Int) {
        // Shown only while a tile is installed and its range differs from the -100/-30 default.
        if (zoomTile == null) return
        if (ztDbMin == SpectroEngine.DB_MIN && ztDbMax == SpectroEngine.DB_MAX) return
        // %.0f rounds each bound, so -90.4 and -35.6 show as "-90…-36 dB".
        val label = String.format(Locale.US, "%.0f…%.0f dB", ztDbMin, ztDbMax)
        val padX = 6f * density; val padY = 4f * density
        val tw = readoutTextPaint.measureText(label)
        val th = readoutTextPaint.textSize
        val bx = 4f * density
        // Bottom of the box sits 4 dp above the view bottom; the text baseline is padY above that.
        val by = h - 4f * density
        canvas.drawRect(bx, by - th - 2f * padY, bx + tw + 2f * padX, by, readoutBgPaint)
        canvas.drawText(label, bx + padX, by - padY, readoutTextPaint)
    }

    /** Horizontal frequency gridlines + y-labels + cyan 210 kHz anti-alias line. */
    private fun drawFreqGrid(canvas: Canvas, w: Int, h: Int) {
        val pad = 4f * density
        val fSpan = drawF1 - drawF0
        // A zero or negative frequency span would make niceStep and the loop meaningless, so no
        // grid is drawn.
        if (fSpan <= 0) return
        // Adaptive nice-decimal step (~6 lines across the span).
        val step = niceStep(fSpan)
        // First multiple of step at or above drawF0; for 0..250 kHz, niceStep gives 50 kHz, so
        // lines fall at 0, 50k, … 250k.
        val first = ceil(drawF0 / step) * step
        var f = first
        // The 1e-6 tolerance keeps a line exactly at drawF1 from being lost to floating-point
        // accumulation in f += step.
        while (f <= drawF1 + 1e-6) {
            val y = fy(f)
            // Lines mapped outside the view are skipped; labels sit pad above their line and end
            // pad from the right edge.
            if (y in 0f..h.toFloat()) {
                canvas.drawLine(0f, y, w.toFloat(), y, gridPaint)
                canvas.drawText(freqLabel(f), w - pad, y - pad, labelPaint)
            }
            f += step
        }
        // 210 kHz anti-alias guide — only when the Nyquist is above 210 kHz.
        if (sourceNyquistHz > 210_000.0) {
            // In ZOOM the 210 kHz line can lie outside the window, hence the range check before
            // drawing.
            val yAA = fy(210_000.0)
            if (yAA in 0f..h.toFloat()) {
                dashPath.reset(); dashPath.moveTo(0f, yAA); dashPath.lineTo(w.toFloat(), yAA)
                canvas.drawPath(dashPath, antiAliasLinePaint)
                canvas.drawText("210k AA", pad, yAA - pad, cyanLabelPaint)
            }
        }
    }

    /** Markers (A + B with tinted region), playhead, and heterodyne-frequency line. */
    private fun drawOverlays(canvas: Canvas, ov: Overview, w: Int, h: Int) {
        // Markers and playhead are corpus fractions, so they are scaled by the total sample count
        // before sx maps them into the current window.
        val totalS = ov.totalSamples.coerceAtLeast(1L).toDouble()
        val a = markerA
        val b = markerB
        // The shaded region needs both markers; min/max make it correct when A lies to the right
        // of B.
        if (a != null && b != null) {
            val ax = sx(a.coerceIn(0f, 1f) * totalS)
            val bx = sx(b.coerceIn(0f, 1f) * totalS)
            canvas.drawRect(min(ax, bx), 0f, max(ax, bx), h.toFloat(), regionPaint)
        }
        // Fractions are clamped to [0, 1]; in ZOOM a marker outside the viewport maps to an x
        // outside the view.
        if (a != null) drawMarker(canvas, sx(a.coerceIn(0f, 1f) * totalS), "A", h)
        if (b != null) drawMarker(canvas, sx(b.coerceIn(0f, 1f) * totalS), "B", h)

        // The playhead is always drawn, even when it falls outside the visible window.
        val px = sx(playheadFraction.coerceIn(0f, 1f) * totalS)
        canvas.drawLine(px, 0f, px, h.toFloat(), playheadPaint)

        // The heterodyne line shares the Nyquist-above-210 kHz gate with the anti-alias guide, so
        // lower-rate sources never show it.
        if (heterodyneEnabled && sourceNyquistHz > 210_000.0) {
            val hy = fy(heterodyneFreqHz.toDouble())
            if (hy in 0f..h.toFloat()) {
                canvas.drawLine(0f, hy, w.toFloat(), hy, hetLinePaint)
                // 45,000 Hz is labeled "45.0 kHz".
                val s = String.format(Locale.US, "%.1f kHz", heterodyneFreqHz / 1000f)
                canvas.drawText(s, 4f * density, hy - 4f * density, cyanLabelPaint)
            }
        }
    }

    /** Full-height guideline + filled label tab at the top. */
    private fun drawMarker(canvas: Canvas, x: Float, label: String, h: Int) {
        canvas.drawLine(x, 0f, x, h.toFloat(), markerPaint)
        val tabHalfWidth = 9f * density
        val headH = 13f * density
        // The tab spans tabHalfWidth in total, centered on x, and is headH tall from the top edge.
        canvas.drawRect(x - tabHalfWidth / 2, 0f, x + tabHalfWidth / 2, headH, markerFillPaint)
        // The label is centered on x, with its baseline 3 dp above the tab bottom.
        canvas.drawText(label, x, headH - 3f * density, markerLabelPaint)
    }

    /**
     * Frequency band overlay: outside the band is darkened; band edges are
     * drawn as solid cyan lines. Needs both [bandLoHz] and [bandHiHz].
     */
    private fun drawBandOverlay(canvas: Canvas, w: Int, h: Int) {
        // Either bound being null disables the whole overlay.
        val lo = bandLoHz ?: return
        val hi = bandHiHz ?: return
        val yLo = fy(lo)
        val yHi = fy(hi)
        // Dim [0, yHi] and [yLo, h] (outside the band).
        canvas.drawRect(0f, 0f, w.toFloat(), max(0f, yHi), bandDimPaint)
        canvas.drawRect(0f, min(h.toFloat(), yLo), w.toFloat(), h.toFloat(), bandDimPaint)
        // Solid band-edge lines.
        if (yHi in 0f..h.toFloat()) canvas.drawLine(0f, yHi, w.toFloat(), yHi, bandEdgePaint)
        if (yLo in 0f..h.toFloat()) canvas.drawLine(0f, yLo, w.toFloat(), yLo, bandEdgePaint)
    }

    /** Zoom-mode selection region + edge handles. Corpus-fraction markers untouched. */
    private fun drawSelection(canvas: Canvas, w: Int, h: Int) {
        // Nothing is drawn until the first DOWN in selection mode sets selT0.
        if (!selectionMode || selT0 < 0) return
        // min/max order the endpoints because selT1 can pass selT0 during a CREATE or edge drag,
        // before normalizeSelection runs on UP.
        val xa = sx(minOf(selT0, selT1).toDouble())
        val xb = sx(maxOf(selT0, selT1).toDouble())
        canvas.drawRect(min(xa, xb), 0f, max(xa, xb), h.toFloat(), selRegionPaint)
        // Left edge, right edge, and a center grip at each edge.
        canvas.drawLine(xa, 0f, xa, h.toFloat(), selEdgePaint)
        canvas.drawLine(xb, 0f, xb, h.toFloat(), selEdgePaint)
        val gripH = 12f * density; val gripW = 4f * density
        // Grips are centered vertically on each edge line, gripW wide and gripH tall.
        val gy = h / 2f
        canvas.drawRect(xa - gripW / 2, gy - gripH / 2, xa + gripW / 2, gy + gripH / 2, selGripPaint)
        canvas.drawRect(xb - gripW / 2, gy - gripH / 2, xb + gripW / 2, gy + gripH / 2, selGripPaint)
    }

    /** Touch readout (~Hz at finger y, approx dBFS). */
    private fun drawReadout(canvas: Canvas, ov: Overview, w: Int, h: Int) {
        // While touching, the readout follows the finger; after release it returns to the
        // playhead's x across the full width.
        val xPixel = if (touching) touchX else playheadFraction.coerceIn(0f, 1f) * w
        // y falls back to the last finger y, and to mid-height if no touch has happened yet.
        val yPixel = if (touching) touchY else lastReadoutY.takeIf { it > 0f } ?: (h / 2f)
        // Frequency is linear over the full 0..Nyquist with the top as Nyquist; height 400, y 100
        // and Nyquist 250 kHz give 187.5 kHz.
        val freqHz = ((1f - (yPixel / h).coerceIn(0f, 1f)) * sourceNyquistHz).toFloat()
        // The dB decode always uses the fixed -100..-30 range, independent of any tile range.
        val dbApprox = dbAtPixel(ov, xPixel / w, yPixel / h, SpectroEngine.DB_MIN, SpectroEngine.DB_MAX)
        // A provider returning null, or no provider at all, falls back to the built-in kHz/dBFS
        // label.
        val label = readoutProvider?.invoke(freqHz, dbApprox)
            ?: String.format(Locale.US, "%.1f kHz · %.0f dBFS", freqHz / 1000f, dbApprox)

        val padX = 6f * density
        val padY = 4f * density
        val tw = readoutTextPaint.measureText(label)
        val th = readoutTextPaint.textSize
        // The box sits 8 dp right of the point, flips to the left when it would overflow the right
        // edge, and is finally clamped at x = 0.
        var bx = xPixel + 8f * density
        if (bx + tw + 2f * padX > w) bx = xPixel - 8f * density - tw - 2f * padX
        if (bx < 0f) bx = 0f
        // The box sits above the point unless it would cross the top, in which case it moves below
        // the point.
        var by = yPixel - 10f * density
        if (by - th - 2f * padY < 0f) by = yPixel + th + 12f * density
        canvas.drawRect(bx, by - th - 2f * padY, bx + tw + 2f * padX, by, readoutBgPaint)
        canvas.drawText(label, bx + padX, by - padY, readoutTextPaint)
    }

    // -- pixel approx-dB sampling (TOUCH READOUT) --------------------------------

    /** Approximate dBFS; MAGMA-LUT nearest (never a runtime log). */
    private fun dbAtPixel(ov: Overview, xFrac: Float, yFrac: Float, dbMin: Float, dbMax: Float): Float {
        val bmp = ov.bitmap
        // Scaling by width - 1 maps fraction 1.0 to the last valid pixel index, so getPixel never
        // reads out of bounds.
        val px = (xFrac.coerceIn(0f, 1f) * (bmp.width - 1)).toInt()
        val py = (yFrac.coerceIn(0f, 1f) * (bmp.height - 1)).toInt()
        val color = bmp.getPixel(px, py)
        // Recovers a 0..255 index from the pixel colour instead of reading stored values, so the
        // result is only as exact as the colour match.
        val idx = nearestMagma(color)
        // Linear index-to-dB: index 128 with -100..-30 gives -100 + 128/255 × 70 ≈ -64.9 dB.
        return dbMin + idx.toFloat() / 255f * (dbMax - dbMin)
    }

    /** Nearest MAGMA LUT slot by squared-distance over [SpectroEngine.MAGMA] (0..255). */
    private fun nearestMagma(color: Int): Int {
        // Alpha is ignored; only the RGB channels take part in the distance.
        val r = (color shr 16) and 0xFF
        val g = (color shr 8) and 0xFF
        val b = color and 0xFF
        var best = 0
        var bestD = Int.MAX_VALUE
        // A linear scan of all 256 entries per call; the strict < keeps the lowest index on ties.
        for (i in 0 until 256) {
            val m = SpectroEngine.MAGMA[i]
            val dr = ((m shr 16) and 0xFF) - r
            val dg = ((m shr 8) and 0xFF) - g
            val db = (m and 0xFF) - b
            val d = dr * dr + dg * dg + db * db
            if (d < bestD) { bestD = d; best = i }
        }
        return best
    }

    /** ~6 nice-round ticks covering [0, span]. */
    private fun niceStep(span: Double): Double {
        // Aims for about six intervals; span 30,000 gives raw 5,000, mag 1,000 and n 5, so the
        // step is 5,000.
        val raw = span / 6.0
        // A non-positive span returns span itself rather than taking log10 of a non-positive
        // value.
        if (raw <= 0) return span
        val mag = 10.0.pow(floor(log10(raw)))
        val n = raw / mag
        val nice = when {
            // n lies in (1, 10] after dividing by mag, so the thresholds snap it up to 1, 2, 5 or
            // 10 of that decade.
            n <= 1 -> 1.0
            n <= 2 -> 2.0
            n <= 5 -> 5.0
            else -> 10.0
        }
        return nice * mag
    }

    /** Short frequency label: "250", "45k", "250k", "1.2k". */
    private fun freqLabel(hz: Double): String = when {
        // Whole kilohertz values drop the decimal: 50,000 gives "50k", 12,500 gives "12.5k", and
        // values under 1,000 such as 800 give "800".
        hz >= 1000 -> {
            val k = hz / 1000.0
            if (abs(k - k.roundToInt()) < 1e-6) "${k.roundToInt()}k"
            else String.format(Locale.US, "%.1fk", k)
        }
        else -> String.format(Locale.US, "%.0f", hz)
    }

    // -- touch -------------------------------------------------------------------

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false before layout or without an overview lets the event pass to other
        // handlers.
        val w = width; if (w == 0 || overview == null) return false
        return when (viewMode) {
            Mode.SCRUB -> onScrubTouch(event, w)
            Mode.ZOOM -> onZoomTouch(event)
        }
    }

    private fun onScrubTouch(event: MotionEvent, w: Int): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Drag intent is reset on every DOWN and worked out again from this starting
                // point.
                downX = event.x; downY = event.y
                touchX = event.x; touchY = event.y
                lastReadoutY = event.y
                touching = true
                drag = Drag.NONE
                // Marker grab decided at DOWN; marker B is only tested if A was not hit.
                val grabPx = 24f * density
                // Compares the marker fraction times width to x directly, which holds because
                // scrub maps the whole corpus across the view; A wins when both markers are within
                // 24 dp.
                markerA?.let { if (abs(it.coerceIn(0f, 1f) * w - event.x) <= grabPx) drag = Drag.MARKER_A }
                if (drag == Drag.NONE) markerB?.let {
                    if (abs(it.coerceIn(0f, 1f) * w - event.x) <= grabPx) drag = Drag.MARKER_B
                }
                // Keeps a scrolling parent from taking the gesture; endTouch releases this again.
                parent?.requestDisallowInterceptTouchEvent(true)
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves without a matching DOWN are ignored, such as those still arriving after a
                // mode switch.
                if (!touching) return true
                touchX = event.x; touchY = event.y; lastReadoutY = event.y
                // x is clamped so drags beyond either edge report 0 or 1.
                val frac = (event.x / w).coerceIn(0f, 1f)
                when (drag) {
                    Drag.MARKER_A -> onMarkerDragged?.invoke(true, frac)
                    Drag.MARKER_B -> onMarkerDragged?.invoke(false, frac)
                    Drag.SCRUB -> throttledSeek(frac)
                    Drag.TUNE -> onTune?.invoke(freqFromY(event.y))
                    Drag.NONE -> {
                        // Drag-intent: horizontal first (SCRUB), vertical tunes iff heterodyne engaged.
                        val dx = event.x - downX; val dy = event.y - downY
                        // Intent is fixed once movement reaches slop; dx 3, dy 12 becomes TUNE
                        // with heterodyne on and SCRUB with it off, and equal components go to
                        // SCRUB.
                        if (hypot(dx, dy) >= slop) {
                            drag = when {
                                abs(dx) >= abs(dy) -> Drag.SCRUB
                                heterodyneEnabled -> Drag.TUNE
                                else -> Drag.SCRUB
                            }
                            // The first seek or tune fires on the same move that decides intent,
                            // so nothing is lost at the threshold.
                            if (drag == Drag.SCRUB) throttledSeek(frac)
                            else onTune?.invoke(freqFromY(event.y))
                        }
                    }
                }
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (!touching) return true
                when (drag) {
                    // A tap seeks on release; a scrub also sends a final unthrottled seek so the
                    // release position is not dropped by the 100 ms throttle.
                    Drag.NONE -> onSeek?.invoke((event.x / w).coerceIn(0f, 1f))
                    Drag.SCRUB -> onSeek?.invoke((event.x / w).coerceIn(0f, 1f))
                    Drag.MARKER_A, Drag.MARKER_B, Drag.TUNE -> { /* retunes / marker drags already fired */ }
                }
                endTouch()
                return true
            }
            // A cancelled gesture sends no seek, but marker drags and tunes already reported stay
            // applied.
            MotionEvent.ACTION_CANCEL -> { endTouch(); return true }
        }
        // Remaining actions, such as extra pointers, are passed to View.
        return super.onTouchEvent(event)
    }

    /**
     * Zoom-mode touch. Priority: (1) pinch when 2+ pointers (zPinching latched);
     * (2) single-finger drag pans; (3) a tap seeks after [DOUBLE_TAP_MS] unless a
     * fast double-tap resets the viewport. In selection mode drags edit the selection.
     */
    private fun onZoomTouch(event: MotionEvent): Boolean {
        val ov = overview ?: return false
        // totalSamples is passed raw here; xToSampleClamped clamps to it, and ViewportMath
        // receives it for pinch and pan.
        val total = ov.totalSamples
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stays true from the first DOWN until UP or CANCEL, including across pointer
                // changes.
                isGestureActive = true
                // Cancel any previous tap's pending SEEK.
                removeCallbacks(pendingTapSeek)
                parent?.requestDisallowInterceptTouchEvent(true)
                // Selection mode skips all pan and tap bookkeeping for this gesture.
                if (selectionMode) { selectionDown(event.x, total); return true }
                zDownX = event.x; zDownY = event.y
                zPanLastX = event.x; zPanLastY = event.y
                // Pan anchor and tap flags are reset per gesture, so a previous pinch cannot
                // suppress this gesture's tap.
                zPinching = false; zMoved = false
                return true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Second fingers are ignored in selection mode, so only the first pointer edits
                // the selection.
                if (selectionMode) return true
                if (event.pointerCount >= 2) {
                    // Reads pointers 0 and 1; a third finger going down takes a new snapshot from
                    // those two, re-anchoring the pinch.
                    snapshotPinch(event)
                    zPinching = true
                    zMoved = true                     // pinch isn't a seek
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (selectionMode) { selectionMove(event.x, total); return true }
                // Pinch runs only while latched with two or more pointers; after a finger lifts,
                // the remaining one pans from the anchor seeded in POINTER_UP.
                if (zPinching && event.pointerCount >= 2) {
                    updatePinch(event, total)
                } else if (!zPinching && event.pointerCount == 1) {
                    // Translate 1-finger drag delta to viewport pan (no onSeek).
                    val dx = event.x - zPanLastX
                    val dy = event.y - zPanLastY
                    if (dx != 0f || dy != 0f) {
                        panBy(dx, dy, total)
                        zPanLastX = event.x; zPanLastY = event.y
                    }
                    // moved past slop → no tap
                    if (hypot(event.x - zDownX, event.y - zDownY) > slop) zMoved = true
                }
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Re-seed pan anchor from the remaining pointer.
                zPinching = false
                // If the lifting pointer is index 0 the survivor is index 1, otherwise index 0;
                // with three fingers this picks one of those still down.
                val remaining = if (event.actionIndex == 0) 1 else 0
                if (remaining < event.pointerCount) {
                    zPanLastX = event.getX(remaining); zPanLastY = event.getY(remaining)
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                isGestureActive = false
                // normalizeSelection orders the endpoints before the host hears the final values.
                if (selectionMode) {
                    selDrag = SelDrag.NONE
                    normalizeSelection()
                    onSelectionChanged?.invoke(selT0, selT1)   // keep the host field fresh
                    parent?.requestDisallowInterceptTouchEvent(false)
                    invalidate()
                    return true
                }
                parent?.requestDisallowInterceptTouchEvent(false)
                // A pinch or a drag past slop ends without a seek or double-tap test.
                if (zPinching || zMoved) { zPinching = false; return true }
                // Bare tap: deferred SEEK, fast double-tap resets. Discriminator: previous
                // tap < DOUBLE_TAP_MS + < slop px → reset; else schedule the SEEK.
                val now = SystemClock.uptimeMillis()
                // A second tap-up within 300 ms and under slop pixels of the first counts as a
                // double tap: taps at 1,000 and 1,200 ms, 5 px apart, with slop 16 reset the view.
                // The first tap's seek was already cancelled by the second DOWN.
                val isDoubleTap = (now - lastTapMs) < DOUBLE_TAP_MS &&
                    hypot(event.x - lastTapX, event.y - lastTapY) < slop
                if (isDoubleTap) {
                    resetViewportToFull()
                    // Clearing lastTapMs keeps a third quick tap from pairing with the second as
                    // another double tap.
                    lastTapMs = 0L
                } else {
                    lastTapMs = now; lastTapX = event.x; lastTapY = event.y
                    pendingTapX = event.x
                    // Snapshot the viewport at tap-up so the delayed SEEK maps x
                    // with the viewport the user tapped on.
                    pendingTapT0 = viewT0; pendingTapT1 = viewT1
                    // The seek runs only if no DOWN cancels it within DOUBLE_TAP_MS.
                    postDelayed(pendingTapSeek, DOUBLE_TAP_MS)
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // Cancel drops any queued seek and any selection drag; the selection itself is
                // kept as it was.
                isGestureActive = false
                removeCallbacks(pendingTapSeek)
                parent?.requestDisallowInterceptTouchEvent(false)
                zPinching = false; selDrag = SelDrag.NONE; return true
            }
        }
        // Zoom mode consumes every event, including ones not handled above.
        return true
    }

    /** DOWN handler in selection mode: near an edge → resize, else create a new one. */
    private fun selectionDown(x: Float, total: Long) {
        // With no selection, the DOWN point becomes both endpoints and the drag grows it from
        // there.
        if (selT0 < 0L || selT1 == selT0) {
            selT0 = xToSampleClamped(x, total); selT1 = selT0
            selDrag = SelDrag.CREATE; return
        }
        val grabPx = 24f * density
        val xa = sx(selT0.toDouble()); val xb = sx(selT1.toDouble())
        // selT0 is tested first, so when both edges are within 24 dp of the finger the lower edge
        // is grabbed; normalizeSelection on UP keeps selT0 as the lower bound.
        if (abs(x - xa) <= grabPx) selDrag = SelDrag.EDGE_LO
        else if (abs(x - xb) <= grabPx) selDrag = SelDrag.EDGE_HI
        else {
            // Away from both edges → start a fresh selection at this point.
            selT0 = xToSampleClamped(x, total); selT1 = selT0; selDrag = SelDrag.CREATE
        }
    }

    /** MOVE handler in selection mode: updates the active edge / CREATE endpoint. */
    private fun selectionMove(x: Float, total: Long) {
        // Clamped through xToSampleClamped, so an edge dragged past the view edge pins to the
        // corpus bounds, not just the viewport.
        val s = xToSampleClamped(x, total)
        when (selDrag) {
            SelDrag.EDGE_LO -> selT0 = s
            SelDrag.EDGE_HI -> selT1 = s
            // CREATE moves only selT1 while selT0 stays at the DOWN point, so dragging left makes
            // selT1 smaller than selT0 until UP.
            SelDrag.CREATE -> selT1 = s
            SelDrag.NONE -> {}
        }
        // Drag updates report an ordered pair; the UP call reports the normalized fields.
        onSelectionChanged?.invoke(minOf(selT0, selT1), maxOf(selT0, selT1))
        invalidate()
    }

    private fun normalizeSelection() {
        // Swaps the endpoints so later EDGE_LO and EDGE_HI grabs refer to the lower and upper
        // bound.
        if (selT0 > selT1) { val tmp = selT0; selT0 = selT1; selT1 = tmp }
    }

    /** Host receives [selT0, selT1] on drag updates and finger-up. */
    var onSelectionChanged: ((Long, Long) -> Unit)? = null

    override fun onDetachedFromWindow() {
        // Drops a queued tap seek so it cannot call onSeek after the view leaves the window.
        removeCallbacks(pendingTapSeek)
        super.onDetachedFromWindow()
    }

    /** Captures snapshot viewport + focal/extents from the two pointers on pinch-start. */
    private fun snapshotPinch(event: MotionEvent) {
        // The viewport is captured once per pinch, so every updatePinch scales from the start
        // state instead of compounding per move.
        snapT0 = viewT0; snapT1 = viewT1; snapF0 = viewF0; snapF1 = viewF1
        val x0 = event.getX(0); val y0 = event.getY(0)
        val x1 = event.getX(1); val y1 = event.getY(1)
        snapFocalX = (x0 + x1) / 2f; snapFocalY = (y0 + y1) / 2f
        // The midpoint is the zoom anchor, and the per-axis separations let horizontal and
        // vertical zoom differ.
        snapH0 = abs(x1 - x0); snapV0 = abs(y1 - y0)
    }

    /** Snapshot anchors + current extents → viewport (ViewportMath::pinch). */
    private fun updatePinch(event: MotionEvent, total: Long) {
        val x0 = event.getX(0); val y0 = event.getY(0)
        val x1 = event.getX(1); val y1 = event.getY(1)
        // Current per-axis separations are compared against the snapshot ones in
        // ViewportMath.pinch.
        val h = abs(x1 - x0); val v = abs(y1 - y0)
        val snap = ViewportMath.Viewport(snapT0, snapT1, snapF0, snapF1)
        // Width, height, total and Nyquist are passed so the result can be bounded to the view and
        // corpus.
        val next = ViewportMath.pinch(snap, snapFocalX, snapFocalY, snapH0, snapV0, h, v,
            width, height, total, sourceNyquistHz)
        applyViewport(next)
    }

    /** 1-finger drag-pan — screen-px delta → viewport translation (ViewportMath::pan). */
    private fun panBy(dxPx: Float, dyPx: Float, total: Long) {
        // Spans come from the live viewport because pan applies per-move deltas.
        val tSpan = (viewT1 - viewT0).toDouble()
        val fSpan = viewF1 - viewF0
        // dx/w * tSpan = samples moved.
        val dtSamples = (dxPx * tSpan) / width.toDouble()
        // dy/h * fSpan = Hz moved; the y axis is inverted relative to frequency.
        val dfHz = (dyPx * fSpan) / height.toDouble()
        val next = ViewportMath.pan(ViewportMath.Viewport(viewT0, viewT1, viewF0, viewF1),
            dtSamples, -dfHz, total, sourceNyquistHz)
        applyViewport(next)
    }

    /** Reset viewport to full view (double-tap). */
    private fun resetViewportToFull() {
        val ov = overview ?: return
        // Reset to full span also goes through applyViewport, so the host hears about it.
        applyViewport(ViewportMath.full(ov.totalSamples, sourceNyquistHz))
    }

    /** Writes a viewport, fires [onViewportChanged], and redraws. */
    private fun applyViewport(vp: ViewportMath.Viewport) {
        // All gesture-driven viewport changes go through here, so onViewportChanged fires for
        // pinch, pan and reset, but not for setViewport.
        viewT0 = vp.t0; viewT1 = vp.t1; viewF0 = vp.f0; viewF1 = vp.f1
        viewportInited = true
        onViewportChanged?.invoke(viewT0, viewT1, viewF0, viewF1)
        invalidate()
    }

    private fun endTouch() {
        // touchX, touchY and lastReadoutY are kept, so the readout stays at the last finger height
        // after release.
        touching = false; drag = Drag.NONE
        // Readout stays at last finger position (lastReadoutY) after release.
        parent?.requestDisallowInterceptTouchEvent(false)
        invalidate()
    }

    private fun throttledSeek(fraction: Float) {
        val now = SystemClock.uptimeMillis()
        // Seeks less than 100 ms after the last one are dropped: calls at 0, 60 and 110 ms send
        // only the first and third.
        if (now - lastSeekMs >= 100) { lastSeekMs = now; onSeek?.invoke(fraction) }
    }

    companion object {
        /**
         * Fallback Nyquist used before an overview sets the source rate.
         */
        private const val DEFAULT_NYQUIST = 250_000.0
        /**
         * Both the double-tap window and the delay before a single tap seeks.
         */
        private const val DOUBLE_TAP_MS = 300L
    }

}
