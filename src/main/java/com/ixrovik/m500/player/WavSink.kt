/*
 * Wraps a WavFile as a ClipSink. Each write goes to the file first and then into a PcmDigest, so
 * the hash covers exactly the written bytes, in the order they were written. The other members
 * pass straight through to the WavFile.
 */
package com.ixrovik.m500.player

import android.net.Uri

import com.ixrovik.m500.WavFile
import com.ixrovik.m500.prov.PcmDigest

/**
 * ClipSink over a WavFile that also feeds a PcmDigest (SHA-256 over the written PCM bytes), so the digest
 * accumulates alongside every write().
 */
internal class WavSink(private val wav: WavFile) : ClipSink {
    private val digest = PcmDigest()
    override val uri: Uri get() = wav.uri
    override val displayName: String get() = wav.displayName
    override fun write(buf: ByteArray, len: Int) { wav.write(buf, len); digest.update(buf, len) }
    override fun finish() = wav.finish()
    override fun abandon() = wav.abandon()
    override fun hexDigest(): String = digest.hexDigest()
}
