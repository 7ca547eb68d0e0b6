/*
 * Converts between a 0..1000 slider position and an integer playback-speed divisor on a
 * logarithmic scale, so equal slider steps multiply the divisor by equal factors. The two
 * functions are inverses up to integer rounding, and both clamp out-of-range input instead of
 * rejecting it.
 */
package com.ixrovik.m500.player

import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Maps the Speed slider position to a playback speed divisor and back. Pure math, no Android types.
 *
 * Positions run 0..[PROGRESS_MAX]; divisors run 1..[MAX_DIVISOR] on a logarithmic scale.
 */
object SpeedMap {
    /** Full slider range. */
    const val PROGRESS_MAX = 1000

    /** Slowest playback speed: 1/[MAX_DIVISOR]x (i.e. exactly 1/50x). */
    private const val MAX_DIVISOR = 50.0

    /**
     * Slider position (0..PROGRESS_MAX) -> speed divisor (1..[MAX_DIVISOR]).
     * Divisor 1 = 1x (full speed), divisor D = 1/D x. Log-spaced so dragging raises the divisor
     * exponentially, up to the 1/50x minimum playback speed.
     */
    fun divisorForProgress(progress: Int): Int {
        val p = progress.coerceIn(0, PROGRESS_MAX)
        // Exponential: fraction p across L steps -> D = MAX_DIVISOR^(p/L).
        val d = MAX_DIVISOR.pow(p.toDouble() / PROGRESS_MAX)
        // Example: p=500 gives 50^0.5 ≈ 7.07, which rounds to 7; p=0 gives exactly 1 and p=1000
        // gives exactly 50.
        return d.roundToInt().coerceIn(1, MAX_DIVISOR.toInt())
    }

    /** Divisor (1..[MAX_DIVISOR]) -> slider position, the inverse of [divisorForProgress]. */
    fun progressForDivisor(divisor: Int): Int {
        val d = divisor.coerceIn(1, MAX_DIVISOR.toInt()).toDouble()
        // Inverse of d = 50^(p/L).
        val p = (ln(d) / ln(MAX_DIVISOR)) * PROGRESS_MAX
        // Example: divisor 7 gives ln7/ln50 ≈ 0.497, so position 497, and 497 maps back to divisor
        // 7; positions do not round-trip exactly, divisors do.
        return p.roundToInt().coerceIn(0, PROGRESS_MAX)
    }
}
