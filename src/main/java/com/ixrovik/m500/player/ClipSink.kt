/*
 * Declares a destination for rendered clip bytes, named by a URI and display name, that takes
 * chunks through write and offers finish, abandon and a hex digest.
 */
package com.ixrovik.m500.player

import android.net.Uri
import java.io.IOException

/** Destination for rendered clip bytes. */
interface ClipSink {
    val uri: Uri
    val displayName: String
    fun write(buf: ByteArray, len: Int)
    @Throws(IOException::class)
    fun finish()
    /** Hex digest of the bytes written. */
    @Throws(CloneNotSupportedException::class)
    fun hexDigest(): String
    fun abandon()
}
