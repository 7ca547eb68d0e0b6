/*
 * Declares the native FLAC encoder calls, and the first use of this object loads the m500flac
 * library. nativeOpen returns the Long handle that the write, finish and abandon calls take.
 */
package com.ixrovik.m500.player

/**
 * JNI bridge to the native FLAC encoder.
 */
internal object FlacNative {
    init {
        System.loadLibrary("m500flac")
    }

    external fun nativeOpen(
        fd: Int,
        sampleRate: Int,
        bitsPerSample: Int,
        channels: Int,
        level: Int,
    ): Long

    /** Feed [n] interleaved samples. */
    external fun nativeWrite(
        handle: Long,
        samples: ShortArray,
        n: Int,
    ): Boolean

    external fun nativeFinish(handle: Long): Boolean

    /** Error-path teardown. */
    external fun nativeAbandon(handle: Long)
}
