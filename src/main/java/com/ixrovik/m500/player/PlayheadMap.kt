/*
 * Converts an output-frame count into a file-sample position by extrapolating from the latest
 * marker at or before it.
 */
package com.ixrovik.m500.player

/**
 * Out-frame → file-sample mapping for a piecewise-constant step schedule:
 * marker {outFrame, fileSample, delta} = "from outFrame the head consumes `delta`
 * file samples per output frame starting at fileSample".
 */
class PlayheadMap {
    private class Marker(val outFrame: Long, val fileSample: Long, val delta: Double)

    private val markers = ArrayList<Marker>()

    fun reset(fileSample: Long, delta: Double) {
        markers.clear()
        markers.add(Marker(0L, fileSample, delta))
    }

    fun push(outFrame: Long, fileSample: Long, delta: Double) {
        markers.add(Marker(outFrame, fileSample, delta))
        if (markers.size > MAX_MARKERS) markers.removeAt(0)
    }

    fun fileSampleAt(head: Long): Long {
        if (markers.isEmpty()) return 0L
        var chosen = markers[0]
        for (m in markers) {
            // The break assumes markers were pushed in ascending outFrame order; e.g. marker
            // (1000, 5000, 2.0) maps head 1010 to 5020, and a head before the first marker
            // extrapolates backwards from it.
            if (m.outFrame <= head) chosen = m else break
        }
        return chosen.fileSample + Math.round((head - chosen.outFrame) * chosen.delta)
    }

    companion object {
        // Oldest markers are dropped beyond this count.
        private const val MAX_MARKERS = 1024
    }
}
