/*
 * Contract for a seekable float PCM reader that reports its total length and native sample rate.
 */
package com.ixrovik.m500.player

/** PCM float source; `sampleRate` is the file's own rate. */
interface SampleSource {
    val sampleRate: Int
    val totalSamples: Long
    fun readSamples(out: FloatArray, n: Int): Int   // returns samples read
    fun seekToSample(sample: Long)
}
