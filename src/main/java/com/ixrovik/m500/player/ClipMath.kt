/*
 * Converts a clip selection into quantities at a fixed 48 kHz output rate: the per-step source
 * advance, the expected frame count and the listening duration. Heterodyne runs at source speed,
 * while other modes stretch time by the divisor.
 */
package com.ixrovik.m500.player

/**
 * Pure clip-export arithmetic. Output is synthesized at OUT_RATE (48 kHz).
 *
 *  - **Heterodyne:** the source advances primary / 48k µs per output step.
 *  - **Other modes:** the source is slowed down by the divisor (clamped to
 *    1..50 for the step and the listening time).
 */
object ClipMath {
    private const val OUT_RATE = 48_000.0
    private const val OUT_RATE_L = 48_000L

    /** Δt (source µs) per output step. Heterodyne: primary/48k; otherwise primary/(divisor × 48k). */
    fun usDelta(mode: PlayerMode, divisor: Int, primaryRate: Int): Double =
        if (mode == PlayerMode.HETERODYNE) primaryRate / OUT_RATE
        else primaryRate / (divisor.coerceIn(1, 50) * OUT_RATE)

    /** Expected output frames for a selection of `selLenUs` source microseconds. */
    fun expectedOutFrames(selLenUs: Long, mode: PlayerMode, divisor: Int, primaryRate: Int): Long =
        if (mode == PlayerMode.HETERODYNE) OUT_RATE_L * selLenUs / primaryRate
        else (OUT_RATE_L * selLenUs * divisor) / primaryRate

    /** Listening-time label. heterodyne = source seconds; otherwise divisor × source seconds. */
    fun listeningSeconds(selLenSrc: Long, srcRate: Int, mode: PlayerMode, divisor: Int): Double {
        // For example, 96000 source samples at srcRate 384000 give 0.25 s, which a divisor of 10
        // outside heterodyne turns into 2.5 s.
        val src = selLenSrc.toDouble() / srcRate
        return if (mode == PlayerMode.HETERODYNE) src else divisor.coerceIn(1, 50) * src
    }
}
