/*
 * Builds the fixed 44-byte little-endian header of a PCM WAV file for a given data size and
 * format, defaulting to 500 kHz mono 16-bit. build() lays out the RIFF, fmt and data chunks in
 * order, and WavFile later overwrites the size fields at offsets 4 and 40.
 */
package com.ixrovik.m500

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 44-byte canonical PCM WAV header (16-bit by default). Pure — knows nothing
 * about MediaStore or files; WavFile (the on-disk writer) patches the
 * two size fields at close/crash-recovery time.
 */
object WavHeader {
    const val SAMPLE_RATE = 500000
    const val CHANNELS = 1
    const val BITS_PER_SAMPLE = 16
    /**
     * With the defaults this is 500000 × 1 × 16 / 8 = 1,000,000 bytes per second; BLOCK_ALIGN is
     * 2.
     */
    const val BYTE_RATE = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8
    const val BLOCK_ALIGN = CHANNELS * BITS_PER_SAMPLE / 8
    const val SIZE = 44

    /**
     * 36 is the 44-byte header minus the 8-byte RIFF id and size field, so a data size of 0 gives
     * 36.
     */
    fun riffSize(dataSize: Int): Int = dataSize + 36

    fun build(
        dataSize: Int,
        sampleRate: Int = SAMPLE_RATE,
        channels: Int = CHANNELS,
        bits: Int = BITS_PER_SAMPLE
    ): ByteArray {
        // Computed from the arguments rather than the constants, so a non-default rate or channel
        // count gets matching byte-rate and block-align fields.
        val byteRate = sampleRate * channels * bits / 8
        val blockAlign = channels * bits / 8
        return ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII)); putInt(riffSize(dataSize))
            put("WAVE".toByteArray(Charsets.US_ASCII)); put("fmt ".toByteArray(Charsets.US_ASCII)); putInt(16)
            putShort(1); putShort(channels.toShort()); putInt(sampleRate); putInt(byteRate); putShort(blockAlign.toShort())
            putShort(bits.toShort()); put("data".toByteArray(Charsets.US_ASCII)); putInt(dataSize)
        }.array()
    }
}
