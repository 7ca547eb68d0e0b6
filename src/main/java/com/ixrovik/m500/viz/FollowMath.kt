/*
 * Pure decisions for keeping a moving playhead in view. shouldPage tells the caller when the
 * playhead has reached the trailing part of the time span. page and center compute a new viewport
 * by passing a time offset to ViewportMath.pan with no frequency change. The caller keeps any
 * follow state and applies the returned viewport.
 */
package com.ixrovik.m500.viz

/**
 * Pure playhead-follow viewport math.
 * Pans with playback instead of leaving it off-screen.
 * All functions are pure; callers own the follow state and read these as a suggestion source.
 */
object FollowMath {

    /**
     * Should the viewport page to keep the playhead on-screen?
     * Returns true when the playhead is past the 80% mark of the span, or past the end of the
     * span but within a +50% grace. Returns false if the playhead is before the span, earlier
     * than the 80% mark, or beyond the grace.
     * @param playheadSample current playhead sample index
     * @param t0 current view start sample
     * @param t1 current view end sample
     * @return true if page(...) should fire; false otherwise
     */
    fun shouldPage(
        playheadSample: Long,
        t0: Long,
        t1: Long,
    ): Boolean {
        if (t1 <= t0) return false // degenerate zero-width span
        if (playheadSample < t0) return false // scrolled back — user intent, not follow
        val span = t1 - t0 // span width
        if (playheadSample > t1) {
            // Past the right edge — within +50% grace, page to catch up.
            // Beyond that, treat as user panned forward; give up.
            return playheadSample <= t1 + span / 2
        }
        // In-span: page at ~80% so the head has breathing room.
        return playheadSample >= t0 + span * 4.0 / 5.0
    }

    /**
     * Page the viewport forward by half its span.
     * Leaves some backward view context visible and restores playhead headroom.
     * Uses ViewportMath.pan so the result is clamped to live bounds.
     * @param vp current viewport
     * @param totalSamples total time-axis samples
     * @param nyquistHz current Nyquist frequency
     * @return paged viewport, clamped to live bounds
     */
    fun page(
        vp: ViewportMath.Viewport,
        totalSamples: Long,
        nyquistHz: Double,
    ): ViewportMath.Viewport {
        // pan(dt, df): dt negative moves right. -span/2 advances by half-span.
        return ViewportMath.pan(vp, -(vp.t1 - vp.t0) / 2.0, 0.0, totalSamples, nyquistHz)
    }

    /**
     * Center the viewport on the playhead without changing zoom.
     * pan(dt,df) is incremental: dt computed from current viewport center to target center.
     * @param vp current viewport
     * @param playheadSample target center sample
     * @param totalSamples total time-axis samples
     * @param nyquistHz current Nyquist frequency
     * @return centered viewport, clamped to live bounds
     */
    fun center(
        vp: ViewportMath.Viewport,
        playheadSample: Long,
        totalSamples: Long,
        nyquistHz: Double,
    ): ViewportMath.Viewport {
        // dt = currentCenter - targetCenter.
        return ViewportMath.pan(vp, -(playheadSample - (vp.t0 + vp.t1) / 2.0), 0.0, totalSamples, nyquistHz)
    }
}
