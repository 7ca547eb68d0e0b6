/*
 * Draws a min/max waveform of the whole track with a tint up to a playhead line, and turns taps
 * and drags into seek fractions. The owner supplies overview and playheadFraction, and each setter
 * triggers a redraw. Touches only report a fraction through onSeek; the playhead moves only when
 * the owner sets playheadFraction.
 */
package com.ixrovik.m500.viz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.ixrovik.m500.player.Overview

/**
 * Integrated overview + minimap: a fixed full-track min/max waveform (one vertical bar per
 * column, [Overview.minMax]) with a playhead line. Drag or tap to seek — [onSeek] receives the
 * position as a 0..1 fraction of the track.
 *
 * Setting [overview] or [playheadFraction] redraws the view.
 */
class WaveformView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** Seek fraction 0..1. */
    var onSeek: ((Float) -> Unit)? = null

    var overview: Overview? = null
        set(value) {
            field = value
            invalidate()
        }

    var playheadFraction: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val density = resources.displayMetrics.density

    private val barPaint = Paint().apply { color = 0xFF666666.toInt() }      // minimap bar
    private val tintPaint = Paint().apply { color = 0xFFFC8961.toInt() }     // left-of-playhead tint
    private val centerPaint = Paint().apply { color = 0xFF222222.toInt() }   // zero line
    private val playheadPaint = Paint().apply {
        color = 0xFFFC8961.toInt()
        strokeWidth = 2f * density
    }

    override fun onDraw(canvas: Canvas) {
        val w = width
        val h = height
        if (w == 0 || h == 0) return
        val mid = h / 2f
        canvas.drawLine(0f, mid, w.toFloat(), mid, centerPaint)
        val ov = overview
        val playX = playheadFraction.coerceIn(0f, 1f) * w
        // The data is drawn only when minMax holds a min/max pair for every column. Otherwise only
        // the zero line and the playhead appear.
        if (ov != null && ov.columns > 0 && ov.minMax.size >= ov.columns * 2) {
            val cols = ov.columns
            val arr = ov.minMax
            val scale = mid * 0.92f
            for (x in 0 until w) {
                // Maps each pixel to a column, and the product is taken as a Long so it cannot
                // overflow. For example, with 2000 columns and w 500, pixel 10 reads column 40.
                val c = (x.toLong() * cols / w).toInt().coerceIn(0, cols - 1)
                val mn = arr[c * 2].toInt()
                val mx = arr[c * 2 + 1].toInt()
                // Values are scaled as 16-bit samples and drawn at 92% of the half-height, which
                // leaves a margin. For example, with h 100 the scale is 46, so a maximum of 16384
                // draws up to y = 50 − 23 = 27.
                val y1 = mid - (mx / 32768f) * scale // +1 at top
                val y2 = mid - (mn / 32768f) * scale
                canvas.drawLine(x.toFloat(), y1, x.toFloat(), y2, if (x < playX) tintPaint else barPaint)
            }
        }
        // playhead
        canvas.drawLine(playX, 0f, playX, h.toFloat(), playheadPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Prevents a scrolling parent from taking over the drag while it is seeking. The
                // flag is released again on UP or CANCEL.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Dividing by the width and clamping means that a drag past either edge seeks to
                // exactly 0 or 1.
                onSeek?.invoke((event.x / width).coerceIn(0f, 1f))
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                onSeek?.invoke((event.x / width).coerceIn(0f, 1f))
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        // Any other action, such as a second pointer, falls through to the default View handling.
        return super.onTouchEvent(event)
    }
}
