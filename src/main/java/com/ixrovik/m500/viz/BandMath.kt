/*
 * Pure functions that turn a gesture's frequencies into a new (low, high) band for three edit
 * modes: creating from an anchor, moving one edge, and sliding the whole band. Each result is
 * clamped into the visible range passed in. create and dragEdge enforce the width from minWidthHz,
 * while dragBody keeps the band's existing width.
 */
package com.ixrovik.m500.viz

import kotlin.math.max
import kotlin.math.min

/**
 * Pure band edit math. All pixel→freq mapping happens in BandBar.kt before these
 * helpers are called. Frequencies are Hz. Convention: higher frequency == smaller pixel-y ==
 * higher on the rail.
 */
object BandMath {

    /** Minimum band width: max(100, 2% of visible span). */
    fun minWidthHz(visF0: Double, visF1: Double): Double {
        val span = visF1 - visF0
        // A 0-250000 Hz view gives 5000 Hz; a 2000 Hz view gives 40, so the 100 Hz floor applies.
        return max(100.0, span * 0.02)
    }

    /**
     * Create a band from a press-and-drag. Anchor is the pressed frequency; current is drag position.
     * Returns BandLo <= BandHi. Each clamped into [visF0, visF1]; if |BandHi - BandLo| < min width,
     * extend AWAY from anchor to the min width (clamping again within bounds).
     * @param anchorHz pressed frequency in Hz.
     * @param currentHz drag position in Hz.
     * @param visF0 visible range low in Hz.
     * @param visF1 visible range high in Hz.
     * @return (BandLo, BandHi) low frequency first in Hz.
     */
    fun create(
        anchorHz: Double,
        currentHz: Double,
        visF0: Double,
        visF1: Double,
    ): Pair<Double, Double> {
        val anchor = anchorHz.coerceIn(visF0, visF1)
        val current = currentHz.coerceIn(visF0, visF1)
        val minW = minWidthHz(visF0, visF1)

        var lo = min(anchor, current)
        var hi = max(anchor, current)

        // On a 0-250000 view (minW 5000), anchor 10000 and current 11000 make a band only 1000
        // wide, so hi becomes 15000 while lo stays at the anchor.
        if (hi - lo < minW) {
            // Extend away from the anchor, then clamp back inside bounds.
            if (anchor <= current) {
                hi = anchor + minW
            } else {
                lo = anchor - minW
            }
        }
        // Re-clamp after extension, keeping width by sliding if needed.
        if (hi > visF1) {
            hi = visF1
            lo = hi - minW
        }
        if (lo < visF0) {
            lo = visF0
            hi = lo + minW
        }
        // Final safety clamp.
        hi = hi.coerceAtMost(visF1)
        return lo to hi
    }

    /**
     * Drag one edge. [isLo] true = LO edge moving; false = HI edge moving. The other edge is fixed.
     * @param isLo true to drag LO edge (BandLo moves), false for HI edge.
     * @param newHz new frequency for dragged edge in Hz.
     * @param otherHz fixed edge frequency in Hz.
     * @param visF0 visible range low in Hz.
     * @param visF1 visible range high in Hz.
     * @return (BandLo, BandHi) low frequency first in Hz.
     */
    fun dragEdge(
        isLo: Boolean,
        newHz: Double,
        otherHz: Double,
        visF0: Double,
        visF1: Double,
    ): Pair<Double, Double> {
        val minW = minWidthHz(visF0, visF1)
        return if (isLo) {
            // LO moving; HI is otherHz. Keep LO <= HI - minWidth.
            val hi = otherHz.coerceIn(visF0, visF1)
            var lo = newHz.coerceIn(visF0, visF1)
            // The upper bound is applied before the floor, so when hi sits within minW of visF0
            // the floor wins and lo ends at visF0.
            val maxLo = hi - minW
            if (lo > maxLo) lo = maxLo
            if (lo < visF0) lo = visF0
            lo to hi
        } else {
            // HI moving; LO is otherHz. Keep HI >= LO + minWidth.
            val lo = otherHz.coerceIn(visF0, visF1)
            var hi = newHz.coerceIn(visF0, visF1)
            val minHi = lo + minW
            // Mirrors the low case: the minimum-width push comes first and the visF1 cap last, so
            // the cap wins near the top.
            if (hi < minHi) hi = minHi
            if (hi > visF1) hi = visF1
            lo to hi
        }
    }

    /**
     * Drag the whole band. Width preserved; both edges shift by the same frequency delta;
     * clamp entirely inside [visF0, visF1] (if width >= span, set to the full range).
     * @param loHz current BandLo in Hz.
     * @param hiHz current BandHi in Hz.
     * @param deltaHz shift to apply to both edges in Hz.
     * @param visF0 visible range low in Hz.
     * @param visF1 visible range high in Hz.
     * @return (BandLo, BandHi) low frequency first in Hz.
     */
    fun dragBody(
        loHz: Double,
        hiHz: Double,
        deltaHz: Double,
        visF0: Double,
        visF1: Double,
    ): Pair<Double, Double> {
        val width = hiHz - loHz
        val span = visF1 - visF0
        // A band as wide as the view has no room to move, so it snaps to the full range.
        if (width >= span) return visF0 to visF1

        var newLo = loHz + deltaHz
        var newHi = hiHz + deltaHz
        // Only one of these slides can trigger because width < span; lo 1000 and hi 6000 with
        // delta -3000 and visF0 0 give newLo -2000, which slides to 0..5000.
        if (newLo < visF0) {
            newLo = visF0
            newHi = newLo + width
        }
        if (newHi > visF1) {
            newHi = visF1
            newLo = newHi - width
        }
        return newLo to newHi
    }
}
