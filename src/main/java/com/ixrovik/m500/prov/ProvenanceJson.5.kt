/*
 * Holds the value types for a recording segment's provenance manifest and a private writer that
 * builds one JSON object as text. JObj adds to a single StringBuilder. Each typed method writes a
 * separating comma when one is needed, then the quoted key, then the value. The nullable variants
 * write a literal null, and end closes the object.
 */
package com.ixrovik.m500.prov

import java.util.Locale

// Data classes that describe the GNSS log, location, manifest and microphone settings,
// plus a small helper that builds JSON text.
object ProvenanceJson {

    data class GnssLog(
        val location: String,
        val encoding: String,
        val uncompressedSha256: String,
        val uncompressedBytes: Long,
        val format: String? = null,
    )

    /** Microphone source in use and whether automatic gain control / noise suppression were bypassed. */
    data class MicSource(
        val source: String,
        val unprocessedSupported: Boolean,
        val agcBypassed: Boolean,
        val nsBypassed: Boolean,
    )

    /**
     * Minimal JSON builder. Keys are written in the order they are added, and the output is a
     * single-line JSON object with no insignificant whitespace.
     */
    private class JObj {
        private val sb = StringBuilder("{")
        /**
         * first stays true only until the first key, so a comma is written between pairs and never
         * before the first one; for example, str("a","x") then num("b",1) then end() gives
         * {"a":"x","b":1}.
         */
        private var first = true
        private fun key(k: String) {
            if (!first) sb.append(',')
            first = false; sb.append('"').append(k).append("\":")
        }
        fun str(k: String, v: String) { key(k); sb.append('"').append(esc(v)).append('"') }
        fun strN(k: String, v: String?) { key(k); if (v == null) sb.append("null") else sb.append('"').append(esc(v)).append('"') }
        fun num(k: String, v: Long) { key(k); sb.append(v) }
        fun numN(k: String, v: Long?) { key(k); sb.append(v?.toString() ?: "null") }
        fun bool(k: String, v: Boolean) { key(k); sb.append(if (v) "true" else "false") }
        /**
         * Locale.US makes the decimal separator a dot, so "%.2f" with 1.5 gives 1.50 even where
         * the default locale would write 1,50.
         */
        fun dbl(k: String, v: Double, fmt: String) { key(k); sb.append(String.format(Locale.US, fmt, v)) }
        fun dblN(k: String, v: Double?, fmt: String) { key(k); if (v == null) sb.append("null") else sb.append(String.format(Locale.US, fmt, v)) }
        fun raw(k: String, v: String) { key(k); sb.append(v) } // v must be a complete JSON value
        /**
         * end returns the finished text and must be the last call, because the builder is never
         * reset and any later call would append after the closing brace.
         */
        fun end(): String = sb.append('}').toString()
    }

    data class LocationInfo(
        val status: String,
        val commitment: String?,
        val locationChunk: String?,
    )

    /** Recording manifest of one segment. */
    data class Manifest(
        val recordingUuid: String,
        val role: String = "ultrasonic",
        val segmentIndex: Int,
        val prevSegmentSha256: String?,
        val prevRecordingSha256: String?,
        val monotonicCounter: Long,
        val app: App,
        val device: Device,
        val audio: Audio,
        val micSource: MicSource? = null,
        val time: TimeInfo,
        val location: LocationInfo,
        val gnss: GnssInfo,
        val companionAudio: CompanionAudio? = null,
        val usSegments: List<UsSegmentRef> = emptyList(),
        val signing: Signing,
    )
}
