/*
 * Renders a selection of recorded WAV audio into a new WAV or FLAC entry, either as heard through
 * a playback spec or as a raw band at a chosen rate. Each render opens its readers, builds a sink
 * and lets ClipRenderCore push PCM into it. It then finishes or abandons that sink and returns
 * null when stopped early. The cancelled flag is checked before starting and is also polled by the
 * core through a lambda.
 */
package com.ixrovik.m500.player

import android.content.ContentResolver
import android.net.Uri
import com.ixrovik.m500.WavFile

class OfflineClipRenderer(private val resolver: ContentResolver) {

    @Volatile var cancelled: Boolean = false

    class Result(
        val uri: Uri,
        val displayName: String,
        val outFrames: Long,
        val channels: Int,
        val sampleRate: Int,
        val pcmSha256: String? = null,
        val srcStreamUsed: String = "us",
    )

    fun renderAsHeard(
        usUri: Uri,
        micUri: Uri?,
        spec: ClipRenderCore.AsHeardSpec,
        displayName: String,
        onProgress: (Float) -> Unit,
        container: ClipContainer = ClipContainer.WAV,
    ): Result? {
        if (cancelled) return null
        val us = WavReader(resolver, usUri)
        /**
         * A mic file that cannot be opened is treated as absent, so rendering uses the us stream
         * alone.
         */
        val mic = micUri?.let { runCatching { WavReader(resolver, it) }.getOrNull() }
        /**
         * The output is stereo only when both streams are requested and the mic stream opened.
         */
        val channels = if (spec.sel == StreamSel.BOTH && mic != null) 2 else 1
        val srcStreamUsed = when {
            mic == null -> "us"
            spec.sel == StreamSel.BOTH -> "both"
            spec.sel == StreamSel.MIC -> "mic"
            else -> "us"
        }
        try {
            val out = newSink(container, displayName, 48_000, channels)
            try {
                val frames = ClipRenderCore.renderAsHeard(us, mic, spec,
                    { buf, len -> out.write(buf, len) }, onProgress, { cancelled })
                // A negative frame count means the core stopped without a full result, so the
                // entry is deleted.
                if (frames < 0L) { out.abandon(); return null }
                val hash = out.hexDigest()
                out.finish()
                return Result(out.uri, out.displayName, frames, channels, 48_000, hash, srcStreamUsed)
            } catch (t: Throwable) {
                // Any failure, including one from finish, deletes the partial entry before the
                // error propagates; the outer finally still closes the readers.
                runCatching { out.abandon() }
                throw t
            }
        } finally {
            us.close()
            mic?.close()
        }
    }

    fun renderRaw(
        uri: Uri,
        selStart: Long,
        selEnd: Long,
        band: PlayerState.Band?,
        displayName: String,
        onProgress: (Float) -> Unit,
        outRate: Int = 0,
        container: ClipContainer = ClipContainer.WAV,
        srcStream: String = "us",
    ): Result? {
        if (cancelled) return null
        val src = WavReader(resolver, uri)
        try {
            // Only a rate below the source rate is used: with a 500000 Hz source, 48000 is kept,
            // while 0 or any rate at or above 500000 keeps the source rate.
            val effRate = if (outRate in 1 until src.sampleRate) outRate else src.sampleRate
            val out = newSink(container, displayName, effRate, 1)
            try {
                val frames = ClipRenderCore.renderRaw(src, selStart, selEnd, band, outRate,
                    { buf, len -> out.write(buf, len) }, onProgress, { cancelled })
                if (frames < 0L) { out.abandon(); return null }
                val hash = out.hexDigest()
                out.finish()
                return Result(out.uri, out.displayName, frames, 1, effRate, hash, srcStream)
            } catch (t: Throwable) {
                runCatching { out.abandon() }
                throw t
            }
        } finally {
            src.close()
        }
    }

    private fun newSink(container: ClipContainer, displayName: String, sampleRate: Int, channels: Int): ClipSink =
        when (container) {
            ClipContainer.WAV -> WavSink(WavFile(resolver, displayName, null, sampleRate, channels))
            ClipContainer.FLAC -> FlacSink(FlacWriter(resolver, displayName, sampleRate, channels))
        }
}
