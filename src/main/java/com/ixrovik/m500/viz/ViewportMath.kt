/*
 * Holds the visible time and frequency window and converts between pixels and samples or Hz. pinch
 * and pan always pass their results through clampTime and clampFreq. These clamps enforce the
 * minimum spans first and then slide the interval back inside its bounds instead of cutting it
 * short, so a pan into an edge keeps the span unchanged. pinch recomputes each frame from the
 * snapshot taken at gesture start rather than from the previous frame, so rounding errors do not
 * build up over a gesture.
 */
package com.ixrovik.m500.viz

/**
 * Viewport state and the single canonical mapping between screen coordinates and the
 * (time, frequency) domain. Pure logic, no android.*.
 *
 * Invariants (enforced by [pinch]/[pan]):
 *  - t0 ≤ t1 within [0, totalSamples].
 *  - span ≥ [MIN_SPAN_SAMPLES] unless the whole track is shorter.
 *  - 0 ≤ f0 < f1 ≤ nyquistHz, span ≥ [MIN_SPAN_HZ].
 *  - The focal (time, freq) point stays pinned across a pinch frame:
 *    new t0 = focalT − focalX01 × newSpan (clamped),
 *    newF0 = focalF − focalY01 × newFspan (clamped, same scheme on the freq axis, top = high).
 */
object ViewportMath {

    const val MIN_SPAN_SAMPLES = 256L
    const val MIN_SPAN_HZ = 100.0
    /** Below this span in DISPLAY px, that axis's scale is held at 1. */
    const val TINY_SPAN_PX = 40f

    data class Viewport(val t0: Long, val t1: Long, val f0: Double, val f1: Double)

    /** Full-track, full-band viewport for a capture. */
    fun full(totalSamples: Long, nyquistHz: Double) = Viewport(0L, totalSamples.coerceAtLeast(1L), 0.0, nyquistHz)

    // ── Coordinate math ──────────────────────────────────────────────────────────

    fun sampleToX(sample: Double, t0: Double, t1: Double, width: Int): Float =
        ((sample - t0) / (t1 - t0).let { if (it == 0.0) 1.0 else it } * width).toFloat()

    /**
     * A zero width (or, in the *ToX and *ToY functions, a zero span) is swapped for 1 in the
     * divisor, so none of these mappings divides by zero.
     */
    fun xToSample(x: Float, t0: Double, t1: Double, width: Int): Double =
        t0 + (x.toDouble() / (if (width == 0) 1 else width)) * (t1 - t0)

    /** Top of the view = highest frequency. */
    fun freqToY(hz: Double, f0: Double, f1: Double, height: Int): Float =
        (height * (1.0 - (hz - f0) / (f1 - f0).let { if (it == 0.0) 1.0 else it })).toFloat()

    fun yToFreq(y: Float, f0: Double, f1: Double, height: Int): Double =
        f0 + (1.0 - y.toDouble() / (if (height == 0) 1 else height)) * (f1 - f0)

    // ── Gestures ─────────────────────────────────────────────────────────────────

    /**
     * One pinch frame → new viewport.
     * @param snap viewport latched at gesture start.
     * @param focalX,focalY current focal point (Y in display px, top = high frequency).
     * @param h0,v0 span (X) / vertical span (Y) in DISPLAY px at gesture start.
     * @param h,v current X / vertical span in DISPLAY px.
     * @param width,height display px.
     */
    fun pinch(
        snap: Viewport, focalX: Float, focalY: Float,
        h0: Float, v0: Float, h: Float, v: Float,
        width: Int, height: Int, totalSamples: Long, nyquistHz: Double
    ): Viewport {
        val focalT = xToSample(focalX, snap.t0.toDouble(), snap.t1.toDouble(), width)
        val focalF = yToFreq(focalY, snap.f0, snap.f1, height)

        // Spreading the fingers makes h larger than h0, so the scale drops below 1 and the span
        // narrows, which zooms in. For example, h0 200 and h 400 halve the span. When either span
        // is under 40 px, that axis keeps a scale of 1, which stops near-zero divisors from
        // producing extreme zooms.
        val rawScaleT = if (h0 < TINY_SPAN_PX || h < TINY_SPAN_PX) 1.0 else (h0 / h).toDouble()
        val rawScaleF = if (v0 < TINY_SPAN_PX || v < TINY_SPAN_PX) 1.0 else (v0 / v).toDouble()
        val newSpan = ((snap.t1 - snap.t0).toDouble() * rawScaleT)
        val focalX01 = if (width == 0) 0.0 else focalX.toDouble() / width
        // This pins the focal sample at the same screen fraction. For example, with a snapshot of
        // 0..10000, width 1000, focalX 250 and scale 0.5, focalT is 2500 and the new range is
        // 1250..6250, which keeps 2500 at 25% of the width.
        val (t0, t1) = clampTime(focalT - focalX01 * newSpan, focalT - focalX01 * newSpan + newSpan, totalSamples)

        val newFspan = ((snap.f1 - snap.f0) * rawScaleF)
        // The fraction is measured from the bottom because frequency increases upward, so a touch
        // at y = 0 gives 1.0.
        val focalY01 = if (height == 0) 0.0 else 1.0 - (focalY.toDouble() / height)
        val (f0, f1) = clampFreq(focalF - focalY01 * newFspan, focalF - focalY01 * newFspan + newFspan, nyquistHz)
        return Viewport(t0, t1, f0, f1)
    }

    /** Pan by a delta already converted to samples (X) and Hz (Y; +Hz moves view DOWN). Clamped. */
    fun pan(cur: Viewport, dxSamples: Double, dyHz: Double, totalSamples: Long, nyquistHz: Double): Viewport {
        // The deltas are subtracted, so a positive dxSamples moves the window toward earlier
        // samples.
        val (t0, t1) = clampTime(cur.t0 - dxSamples, cur.t1 - dxSamples, totalSamples)
        val (f0, f1) = clampFreq(cur.f0 - dyHz, cur.f1 - dyHz, nyquistHz)
        return Viewport(t0, t1, f0, f1)
    }

    /** Re-clamps only the frequency axis of [v] to a (possibly changed) Nyquist frequency. */
    fun reclampFreq(v: Viewport, nyquistHz: Double): Viewport {
        val (f0, f1) = clampFreq(v.f0, v.f1, nyquistHz)
        return v.copy(f0 = f0, f1 = f1)
    }

    // ── Clamping (span-as-clamp: shift the interval back inside the allowed range) ─

    private fun clampTime(t0d: Double, t1d: Double, totalSamples: Long): Pair<Long, Long> {
        val total = totalSamples.coerceAtLeast(1L).toDouble()
        // The minimum is applied before the cap. This means a track shorter than 256 samples gets
        // a span equal to the whole track instead of one that runs past its end.
        var span = (t1d - t0d).coerceAtLeast(MIN_SPAN_SAMPLES.toDouble()).coerceAtMost(total)
        var t0 = t0d
        if (t0 < 0.0) t0 = 0.0
        // For example, with a total of 1000 and a span of 300, a requested t0 of −50 becomes
        // 0..300, and a requested t0 of 900 slides back to 700..1000.
        if (t0 + span > total) t0 = total - span
        if (t0 < 0.0) t0 = 0.0
        return Math.round(t0) to Math.round(t0 + span)
    }

    private fun clampFreq(f0d: Double, f1d: Double, nyquistHz: Double): Pair<Double, Double> {
        // A Nyquist at or below 100 Hz is raised to 100 Hz, so the 100 Hz minimum span always fits
        // inside the band.
        val nyq = if (nyquistHz > MIN_SPAN_HZ) nyquistHz else MIN_SPAN_HZ
        var span = (f1d - f0d).coerceAtLeast(MIN_SPAN_HZ).coerceAtMost(nyq)
        var f0 = f0d
        if (f0 < 0.0) f0 = 0.0
        if (f0 + span > nyq) f0 = nyq - span
        if (f0 < 0.0) f0 = 0.0
        return f0 to (f0 + span)
    }
}
