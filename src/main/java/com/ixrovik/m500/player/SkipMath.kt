/*
 * Rounds seconds times rate over divisor; e.g. 5 s at 48000 Hz with divisor 10 gives 24000
 * samples.
 */
package com.ixrovik.m500.player

object SkipMath {
    /** Skip length in samples: seconds × rate ÷ divisor (divisor at least 1). */
    fun deltaSamples(seconds: Int, primaryRate: Int, divisor: Int): Long =
        Math.round(seconds * primaryRate.toDouble() / divisor.coerceAtLeast(1))
}
