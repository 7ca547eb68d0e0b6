/*
 * Shows a selected frequency band as a shaded region over a thin vertical rail and lets a finger
 * create, resize or slide it. On press, the touch handling picks a drag mode from where the finger
 * lands relative to the band's edges. Each move then passes the finger's frequency to BandMath,
 * stores the returned pair in bandLo/bandHi, reports it through onBandChanged and redraws.
 * setFreqRange and setBand supply the visible range and the committed band from outside. Every
 * pixel/frequency conversion goes through ViewportMath with that range and the view height.
 */
package com.ixrovik.m500.viz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Draw/edit the selected recording band as a draggable region on a vertical frequency rail.
 *
 * Measurement is inherently a drag so this register uses down/move/up (transient), unlike
 * quick taps (selection). Gesture semantics (which edge, what to drag) are the pure
 * [BandMath]; this view only renders from the band published back via [setBand] and the
 * shared [ViewportMath] frequency mapping, holding the in-progress band transiently.
 */
class BandBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** Current view range, supplied via [setFreqRange]. */
    private var f0 = 0.0
    /**
     * These defaults apply until setFreqRange is first called, and BandMath clamps every drag
     * result into f0..f1.
     */
    private var f1 = 250_000.0

    /** In-progress band edges (Hz) while/after drag, mirrored to/from VM. null == none selected. */
    private var bandLo: Double? = null // low freq
    /**
     * A region is drawn, and an edge or body drag can start, only when both edges are non-null; if
     * either is null, a press always begins a create.
     */
    private var bandHi: Double? = null // high freq

    // Drag state.
    private enum class Drag { NONE, DRAG_LO, DRAG_HI, DRAG_BODY, CREATE }
    /**
     * Set on press and read on each move to pick the BandMath call, then reset to NONE on up or
     * cancel; edge labels show only while it is not NONE.
     */
    private var dragState = Drag.NONE
    /**
     * Captured once on press so the band keeps the same offset under the finger; pressing at 5000
     * Hz on a band starting at 4000 Hz stores 1000.
     */
    private var grabDeltaHz = 0.0 // body drag: f(grabbed) - BandLo
    /**
     * Held for the whole create gesture so the band always spans from the press point to the
     * current finger position.
     */
    private var anchorHz = 0.0    // create drag: pressed frequency

    /** Fired live with (lo,hi) on move/up for VM commit. */
    var onBandChanged: ((Double, Double) -> Unit)? = null

    private val density = resources.displayMetrics.density

    private val railPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x14FFFFFF // dim full rail
    }
    private val regionPaint = Paint().apply {
        color = 0x5900E5FF // band fill, alpha ~35%
    }
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF00E5FF.toInt()
        style = Paint.Style.FILL
    }
    private val chevronPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF00E5FF.toInt()
        style = Paint.Style.FILL
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF00E5FF.toInt()
        textSize = 9f * density
        textAlign = Paint.Align.LEFT
        typeface = Typeface.MONOSPACE
    }

    private val railRect = RectF()
    private val chevronPath = Path()

    /**
     * Mirror the live frequency range so region maps track pinch-zoom.
     * @param f0 low Hz. @param f1 high Hz.
     */
    fun setFreqRange(f0: Double, f1: Double) {
        this.f0 = f0
        this.f1 = f1
        invalidate()
    }

    /**
     * Publish the committed band from the VM so the view re-renders from one source of truth.
     * @param loHz low frequency. @param hiHz high frequency.
     */
    fun setBand(loHz: Double?, hiHz: Double?) {
        bandLo = loHz
        bandHi = hiHz
        invalidate()
    }

    private fun yOf(hz: Double): Float = ViewportMath.freqToY(hz, f0, f1, height)
    private fun hzAt(py: Float): Double = ViewportMath.yToFreq(py, f0, f1, height)

    override fun onDraw(canvas: Canvas) {
        val w = width
        val h = height
        // Skips drawing before layout gives the view a size.
        if (w == 0 || h == 0) return

        // Base rail (dim, full height, centred 4dp).
        val railW = 4f * density
        val cx = w / 2f
        railRect.set(cx - railW / 2f, 0f, cx + railW / 2f, h.toFloat())
        canvas.drawRoundRect(railRect, 2f * density, 2f * density, railPaint)

        val lo = bandLo
        val hi = bandHi
        // Only the rail is drawn when no band is set or the band lies wholly outside f0..f1; a
        // band that only partly overlaps is still drawn, and its off-screen part falls outside the
        // canvas.
        if (lo == null || hi == null || hi <= f0 || lo >= f1) {
            // No on-screen region: a boundary chevron if the band is entirely off-screen.
            if (lo != null && hi != null) {
                val s = 8f * density
                chevronPath.reset()
                // A band that is entirely off-screen either has lo >= f1, so it lies above the
                // view, or else hi <= f0, so it lies below; the else branch covers the second
                // case.
                if (lo >= f1) {
                    // Off-top: chevron near the top edge.
                    val y = 3f * density
                    chevronPath.moveTo(cx, y)
                    chevronPath.lineTo(cx - s / 2f, y + s)
                    chevronPath.lineTo(cx + s / 2f, y + s)
                } else {
                    // Off-bottom: chevron near the bottom edge.
                    val y = h - 3f * density
                    chevronPath.moveTo(cx, y)
                    chevronPath.lineTo(cx - s / 2f, y - s)
                    chevronPath.lineTo(cx + s / 2f, y - s)
                }
                chevronPath.close()
                canvas.drawPath(chevronPath, chevronPaint)
            }
            return
        }

        val yHi = yOf(hi) // top edge (higher freq → smaller y)
        val yLo = yOf(lo) // bottom edge
        // Region fill between edges.
        canvas.drawRect(0f, yHi, w.toFloat(), yLo, regionPaint)
        // Edge strokes (2dp tall accent lines).
        val edgeH = 1f * density
        // Edge lines are drawn only for edges that land within the view's height, so a partly
        // visible band shows just its on-screen edge.
        if (yHi in 0f..h.toFloat()) canvas.drawRect(0f, yHi - edgeH, w.toFloat(), yHi + edgeH, edgePaint)
        if (yLo in 0f..h.toFloat()) canvas.drawRect(0f, yLo - edgeH, w.toFloat(), yLo + edgeH, edgePaint)
        // Frequency labels at edges while dragging.
        if (dragState != Drag.NONE) {
            drawEdgeLabels(canvas, lo, hi, yLo, yHi, h)
        }
    }

    private fun drawEdgeLabels(canvas: Canvas, lo: Double, hi: Double, yLo: Float, yHi: Float, h: Int) {
        val pad = 3f * density
        val ts = labelPaint.textSize
        // The high-edge label shows whenever that edge can move (high-edge drag, body drag or
        // create); the low-edge label below follows the same rule for the low edge.
        if (dragState == Drag.DRAG_HI || dragState == Drag.DRAG_BODY || dragState == Drag.CREATE) {
            // The baseline sits one text height plus padding below the top edge, inside the
            // region, and is clamped to ts..h so the text stays on screen.
            val y = (yHi + ts + pad).coerceIn(ts, h.toFloat())
            canvas.drawText(freqLabel(hi), pad, y, labelPaint)
        }
        if (dragState == Drag.DRAG_LO || dragState == Drag.DRAG_BODY || dragState == Drag.CREATE) {
            val y = (yLo - pad).coerceIn(ts, h.toFloat())
            canvas.drawText(freqLabel(lo), pad, y, labelPaint)
        }
    }

    /**
     * Whole kilohertz values drop the decimal: 12000 gives "12k", 12500 gives "12.5k" and 440
     * gives "440".
     */
    private fun freqLabel(hz: Double): String = when {
        hz >= 1000 -> {
            val k = hz / 1000.0
            if (abs(k - k.roundToInt()) < 1e-6) "${k.roundToInt()}k" else String.format(Locale.US, "%.1fk", k)
        }
        else -> String.format(Locale.US, "%.0f", hz)
    }

    /**
     * Returning true for down is what lets the view receive the move, up and cancel events that
     * follow in the same gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> { onDown(event.y); true }
        MotionEvent.ACTION_MOVE -> { onMove(event.y); true }
        MotionEvent.ACTION_UP -> { onUp(); true }
        MotionEvent.ACTION_CANCEL -> { onCancel(); true }
        else -> super.onTouchEvent(event)
    }

    private fun onDown(py: Float) {
        // Stops scrolling parents from taking over the vertical drag; onUp and onCancel release
        // this again.
        parent?.requestDisallowInterceptTouchEvent(true)
        val lo = bandLo
        val hi = bandHi
        if (lo == null || hi == null) {
            // No band: press-and-drag start. Store anchor, begin create.
            anchorHz = hzAt(py).coerceIn(f0, f1)
            dragState = Drag.CREATE
            return
        }
        // The hit radius is in pixels, so 16 dp is 48 px at density 3. The low edge is tested
        // first, so when both edges of a narrow band are within reach, the press grabs the low
        // edge.
        val hitRadius = HANDLE_DP * density
        val yLo = yOf(lo)
        val yHi = yOf(hi)
        val dLo = abs(py - yLo)
        val dHi = abs(py - yHi)
        dragState = when {
            dLo <= hitRadius -> Drag.DRAG_LO
            dHi <= hitRadius -> Drag.DRAG_HI
            // yHi is the smaller y, so this range is the band's own area between its two edges.
            py in yHi..yLo -> {
                // Body drag: capture frequency delta from grabbed point to band lo.
                grabDeltaHz = hzAt(py) - lo
                Drag.DRAG_BODY
            }
            else -> {
                // Outside the region (not near edges): start a fresh band create.
                anchorHz = hzAt(py).coerceIn(f0, f1)
                Drag.CREATE
            }
        }
    }

    /**
     * Every branch turns the finger's current frequency into a new (lo, hi) pair; a missing edge
     * or the NONE state returns before anything is stored or reported.
     */
    private fun onMove(py: Float) {
        val cur = hzAt(py)
        val lo = bandLo
        val hi = bandHi
        val pair: Pair<Double, Double> = when (dragState) {
            Drag.CREATE -> BandMath.create(anchorHz, cur, f0, f1)
            Drag.DRAG_LO -> {
                // LO edge drags BandLo; HI from model is the stationary edge.
                val otherHz = hi ?: return
                BandMath.dragEdge(true, cur, otherHz, f0, f1)
            }
            Drag.DRAG_HI -> {
                val otherHz = lo ?: return
                BandMath.dragEdge(false, cur, otherHz, f0, f1)
            }
            Drag.DRAG_BODY -> {
                val currentLo = lo ?: return
                val currentHi = hi ?: return
                // The delta is measured against the lo stored by the previous move, so each move
                // applies only the new increment. With grabDeltaHz 1000 and lo 4000, a finger at
                // 6000 Hz gives impliedLo 5000 and delta 1000; a further move to 6500 Hz gives
                // delta 500 from lo 5000.
                val impliedLo = cur - grabDeltaHz
                val desiredDelta = impliedLo - currentLo
                BandMath.dragBody(currentLo, currentHi, desiredDelta, f0, f1)
            }
            Drag.NONE -> return
        }
        bandLo = pair.first
        bandHi = pair.second
        onBandChanged?.invoke(pair.first, pair.second)
        invalidate()
    }

    private fun onUp() {
        // Re-commit current in-progress edges (final positions).
        bandLo?.let { lo -> bandHi?.let { hi -> onBandChanged?.invoke(lo, hi) } }
        dragState = Drag.NONE
        parent?.requestDisallowInterceptTouchEvent(false)
        invalidate()
    }

    private fun onCancel() {
        // No selection written (gesture abandoned).
        dragState = Drag.NONE
        parent?.requestDisallowInterceptTouchEvent(false)
        invalidate()
    }

    private companion object {
        /** Edge/body hit radius in dp. */
        const val HANDLE_DP = 16f
    }
}
