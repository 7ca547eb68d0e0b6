/*
 * Draws a horizontal level bar, a peak mark and a square clip indicator from values read off the
 * engine each frame. Each onDraw reads rmsDb, peakDb and lastClipAtMs and smooths them against the
 * previous frame using the elapsed time. It then reposts itself while active, so drawing runs as
 * an animation loop. Setting active restarts the frame clock and requests a frame.
 */
package com.ixrovik.m500.viz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.max

/**
 * On-device RMS bar with hold peak and a CLIP LED.
 *
 * All DSP numbers come from [SpectroEngine]. This view only renders.
 *
 *  - RMS bar: fast attack to the current RMS, smooth decay (~20 dB/s) so it reads like a meter.
 *  - Hold peak: a thin vertical mark that jumps up to the new peak and decays slowly (~12 dB/s)
 *    after a short hold, so you can see how close you ride full scale.
 *  - CLIP LED: lights on [SpectroEngine.lastClipAtMs] and stays lit briefly after the last hit.
 *
 * Dimensions are dp-derived. The meter draws no text.
 */
class LevelMeterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** The shared engine. Null = no DSP yet (meter sits at floor). */
    var engine: SpectroEngine? = null

    /** When false the meter falls to the floor and stops animating. */
    var active: Boolean = false
        set(value) {
            field = value
            // Reset the frame clock so the next frame's dt starts at zero.
            lastFrameMs = 0L
            postInvalidateOnAnimation()
        }

    private val density = resources.displayMetrics.density

    private val backgroundPaint = Paint().apply { color = 0xFF1A1A1A.toInt() }
    private val fillPaint = Paint()
    private val peakPaint = Paint().apply {
        color = 0xFFEEEEEE.toInt()
        strokeWidth = 2f * density
    }
    private val clipOffPaint = Paint().apply { color = 0xFF333333.toInt() }
    private val clipOnPaint = Paint().apply { color = 0xFFFF1744.toInt() }

    private val barRect = RectF()

    /** The catch-up RMS bar value (dB) drawn this frame; decays smoothly toward the engine value. */
    private var shownRms = DB_FLOOR
    /** The hold peak (dB) drawn this frame. */
    private var heldPeak = DB_FLOOR
    /** Elapsed-realtime ms until which the held peak stays before decaying. */
    private var heldPeakUntilMs = 0L
    /** Previous frame timestamp, to compute a stable dt for the decay. */
    private var lastFrameMs = 0L

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.elapsedRealtime()
        // dt is 0 on the first frame after a reset, so that frame moves nothing and only records
        // the time.
        val dt = if (lastFrameMs == 0L) 0f else (now - lastFrameMs) / 1000f
        lastFrameMs = now

        val e = engine
        val targetRms = if (active && e != null) e.rmsDb else DB_FLOOR
        val targetPeak = if (active && e != null) e.peakDb else DB_FLOOR

        // --- RMS bar: rise instantly, then decay smoothly toward the current target. ---
        shownRms = max(targetRms, shownRms - RMS_DECAY_DB_PER_S * dt)

        // --- Hold peak: jump up, hold PEAK_HOLD_MS, then decay. ---
        if (targetPeak >= heldPeak) {
            heldPeak = targetPeak
            heldPeakUntilMs = now + PEAK_HOLD_MS
        } else if (now > heldPeakUntilMs) {
            heldPeak = max(targetPeak, heldPeak - PEAK_DECAY_DB_PER_S * dt)
        }

        val w = width.toFloat()
        val h = height.toFloat()
        // Reserve the right ~h px for the CLIP LED so the bar never overlaps it.
        val ledSize = h
        val barWidth = w - ledSize - 6f * density

        // Background track.
        barRect.set(0f, 0f, barWidth, h)
        canvas.drawRoundRect(barRect, 4f * density, 4f * density, backgroundPaint)

        // RMS fill colour by level: green, yellow, red as it nears full scale.
        fillPaint.color = when {
            shownRms > -3f -> 0xFFFF1744.toInt() // hot
            shownRms > -12f -> 0xFFFFC400.toInt() // warm
            else -> 0xFF00C853.toInt() // green
        }
        barRect.set(0f, 0f, xFor(barWidth, shownRms), h)
        canvas.drawRoundRect(barRect, 4f * density, 4f * density, fillPaint)

        // Hold-peak mark.
        val peakX = xFor(barWidth, heldPeak)
        canvas.drawLine(peakX, 0f, peakX, h, peakPaint)

        // CLIP LED: lit if the engine latched a clip within the last ~1.5 s, else dim. Stays lit
        // briefly so a single momentary clip is still visible to the eye.
        val ledLit = active && e != null && (now - e.lastClipAtMs) < SpectroEngine.CLIP_HOLD_MS && e.lastClipAtMs > 0L
        barRect.set(w - ledSize, 0f, w, h)
        canvas.drawRoundRect(barRect, 4f * density, 4f * density, if (ledLit) clipOnPaint else clipOffPaint)

        // Keep animating while active, and after that until the decays settle at the floor.
        if (active || shownRms > DB_FLOOR || heldPeak > DB_FLOOR) postInvalidateOnAnimation()
    }

    /** Map a dB value (DB_FLOOR..0) to an x pixel within the bar. */
    private fun xFor(barWidth: Float, db: Float): Float {
        // Values are clamped to -80..0 dB, so -40 dB gives frac 0.5 (half the bar width) and
        // anything above 0 dB fills the bar.
        val clamped = db.coerceIn(DB_FLOOR, 0f)
        val frac = (clamped - DB_FLOOR) / (-DB_FLOOR) // 0 at floor, 1 at 0 dB
        return frac * barWidth
    }

    companion object {
        /**
         * The bottom of the scale: the bar and the peak start here, and both targets drop to it
         * when the meter is inactive or has no engine.
         */
        private const val DB_FLOOR = -80f
        /** RMS bar decay speed (dB per second) after the bar catches up to the value. */
        private const val RMS_DECAY_DB_PER_S = 20f
        /** Peak hold decay (dB per second) once the hold time expires. */
        private const val PEAK_DECAY_DB_PER_S = 12f
        /** How long the hold-peak mark stays at its peak before it starts decaying (ms). */
        private const val PEAK_HOLD_MS = 2_000L
    }
}
