/*
 * Sends every ClipSink member straight to the wrapped FlacWriter, so uri, name, writes, finish,
 * abandon and the digest all come from it. This class keeps no state of its own.
 */
package com.ixrovik.m500.player

import java.io.IOException

/** Adapts [FlacWriter] to the shared [ClipSink] recorder contract. */
internal class FlacSink(private val flac: FlacWriter) : ClipSink {
    override val uri get() = flac.uri
    override val displayName get() = flac.displayName

    override fun write(
        buf: ByteArray,
        len: Int,
    ) = flac.write(buf, len)

    @Throws(IOException::class)
    override fun finish() = flac.finish()

    override fun abandon() = flac.abandon()

    @Throws(CloneNotSupportedException::class)
    override fun hexDigest() = flac.hexDigest()
}
