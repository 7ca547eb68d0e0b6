/*
 * Feeds buffers into one running SHA-256 and counts the bytes, so PCM can be hashed piece by piece
 * and its hex digest read at any point.
 */
package com.ixrovik.m500.prov

import java.security.MessageDigest

class PcmDigest {
    private val md: MessageDigest = MessageDigest.getInstance("SHA-256")
    private var count: Long = 0

    val byteCount: Long get() = count

    fun update(buffer: ByteArray, length: Int) {
        md.update(buffer, 0, length)
        count += length
    }

    fun hexDigest(): String {
        // Digesting a copy leaves the running state intact, so later update calls continue the
        // same hash.
        val clone = md.clone() as MessageDigest
        return toHex(clone.digest())
    }

    companion object {
        private val HEX = "0123456789abcdef".toCharArray()

        fun toHex(bytes: ByteArray): String {
            val out = CharArray(bytes.size * 2)
            for (i in bytes.indices) {
                val v = bytes[i].toInt() and 0xFF
                // The high nibble is written first, in lowercase, so 0xA7 becomes "a7".
                out[i * 2] = HEX[v ushr 4]
                out[i * 2 + 1] = HEX[v and 0x0F]
            }
            return String(out)
        }

        fun sha256Hex(bytes: ByteArray): String =
            toHex(MessageDigest.getInstance("SHA-256").digest(bytes))
    }
}
