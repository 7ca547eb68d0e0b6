/*
 * Renders a scrolling spectrogram from an attached SpectroEngine and overlays linear frequency
 * gridlines. Each draw calls the engine's drainColumns, then reads its head, column count and bin
 * count, and draws the engine bitmap in two slices so that the column at the head appears at the
 * left edge and the column just before it appears at the right edge. Rows map linearly from 0 Hz
 * at the bottom to the engine's Nyquist frequency at the top. The engine setter keeps a two-way
 * link, so at most one engine points back at this view through this setter.
 */
package com.ixrovik.m500.viz

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import java.util.Locale
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * Draws the engine's off-screen bitmap wrapped at the write head (so a full history fits every
 * width), with linear-frequency gridlines and labels — plus a dashed 210 kHz anti-alias line when
 * the Nyquist frequency lies above it.
 */
class SpectrogramView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** The attached engine. Assigning moves this view's [SpectroEngine.view] link with it. */
    var engine: SpectroEngine? = null
        set(value) {
            // Reassigning the same engine returns early, so the next line does not clear the link
            // that would then be set again.
            if (field === value) return
            // Detach the previous engine first, so it no longer refers to this view.
            field?.view = null
            field = value
            value?.view = this
        }

    /**
     * Pixels per dp, used to scale the text sizes, stroke widths and dash lengths below.
     */
    private val density = resources.displayMetrics.density

    // All paints are fields so onDraw does not allocate.
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val gridPaint = Paint().apply {
        color = 0x28FFFFFF // low-alpha white gridline
        strokeWidth = 1f
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xA0FFFFFF.toInt()
        textSize = 11f * density
        textAlign = Paint.Align.RIGHT
        typeface = Typeface.MONOSPACE
    }
    private val antiAliasLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xB000E5FF.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
        pathEffect = DashPathEffect(floatArrayOf(12f * density, 8f * density), 0f)
    }
    private val cyanLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xB000E5FF.toInt()
        textSize = 10f * density
        textAlign = Paint.Align.LEFT
        typeface = Typeface.MONOSPACE
    }

    // Reused draw scratch (onDraw, main thread only).
    private val srcA = Rect()
    private val dstA = Rect()
    private val srcB = Rect()
    private val dstB = Rect()
    private val dashPath = Path()

    override fun onDraw(canvas: Canvas) {
        val eng = engine ?: return
        eng.drainColumns()
        val w = width
        val h = height
        if (w == 0 || h == 0) return
        val head = eng.head
        val cols = eng.cols
        val bins = eng.bins

        // Wrapped display: the left panel shows columns head..cols, the right panel shows
        // columns 0..head.
        val split = (cols - head) * w / cols
        // For example, with cols 1000, head 250 and w 400, split = 750 × 400 / 1000 = 300, so
        // columns 250..999 fill x 0..300 and columns 0..249 fill x 300..400, and the integer
        // division rounds the split down.
        srcA.set(head, 0, cols, bins)
        dstA.set(0, 0, split, h)
        canvas.drawBitmap(eng.bitmap, srcA, dstA, bitmapPaint)
        // When head is 0, split equals w and the first slice already holds the whole bitmap in
        // order, so the second slice is skipped.
        if (head > 0) {
            srcB.set(0, 0, head, bins)
            dstB.set(split, 0, w, h)
            canvas.drawBitmap(eng.bitmap, srcB, dstB, bitmapPaint)
        }

        // Gridlines at friendly linear frequencies (row 0 = highest frequency).
        val nyquist = eng.nyquistHz
        val textPad = 4f * density
        val step = niceStep(nyquist)
        var f = step
        // Stopping half a step below Nyquist keeps the top gridline away from the Nyquist label at
        // the top edge. For example, at 96 kHz with a 20 kHz step, lines fall at 20k, 40k, 60k and
        // 80k, and 100k is never reached.
        while (f < nyquist - step * 0.5f) {
            // Linear mapping with y = 0 at Nyquist. For example, at h 500, 20 kHz of 96 kHz lands
            // at y = 500 × (1 − 0.208) ≈ 396.
            val y = h * (1f - f / nyquist)
            canvas.drawLine(0f, y, w.toFloat(), y, gridPaint)
            canvas.drawText(freqLabel(f), w - textPad, y - textPad, labelPaint)
            f += step
        }
        // Nyquist itself: no gridline there, just the label at the very top edge.
        canvas.drawText(freqLabel(nyquist) + " Nyq", w - textPad,
            labelPaint.textSize + textPad, labelPaint)

        // 210 kHz anti-alias line — drawn only when the Nyquist band contains it.
        if (nyquist > 210000f) {
            // For example, at a Nyquist of 250 kHz and h 500, the line sits at y = 500 × (1 −
            // 0.84) = 80.
            val y = h * (1f - 210000f / nyquist)
            dashPath.reset()
            dashPath.moveTo(0f, y)
            dashPath.lineTo(w.toFloat(), y)
            canvas.drawPath(dashPath, antiAliasLinePaint)
            canvas.drawText("210k AA", textPad, y - textPad, cyanLabelPaint)
        }
    }

    /** Gridline spacing: a 1/2/5 × 10^n step giving a handful of lines across the range. */
    private fun niceStep(range: Float): Float {
        // Aims for about five intervals. For example, at a range of 96000, rough is 19200 and
        // magnitude is 10000, so 1 × 10000 is too small and 2 × 10000 is the step.
        val rough = range / 5f
        val magnitude = 10.0.pow(floor(log10(rough.toDouble()))).toFloat()
        for (m in intArrayOf(1, 2, 5)) {
            if (m * magnitude >= rough) return m * magnitude
        }
        // Reached when rough lies above 5 × magnitude, for example when rough is 7000 and
        // magnitude is 1000, giving a step of 10000.
        return 10f * magnitude
    }

    private fun freqLabel(hz: Float): String {
        val khz = hz / 1000f
        // Whole kHz values drop the decimal, so 20000 becomes "20k", while 22050 becomes "22.1k".
        // Locale.US keeps the decimal point a dot.
        return if (khz == khz.toInt().toFloat()) "${khz.toInt()}k"
        else String.format(Locale.US, "%.1fk", khz)
    }
}
