package com.ixrovik.m500.player

import android.graphics.Bitmap

/**
 * Precomputed overview for one track. [bitmap] is a draw-ready ARGB spectrogram with one pixel
 * column per entry of [columns]; [minMax] is interleaved per column (min,max of raw int16) for
 * the waveform view. [peakAbs] is the largest |int16| over the whole track.
 */
class Overview(
    val bitmap: Bitmap,
    val minMax: ShortArray,
    val columns: Int,
    val peakAbs: Int,
    val totalSamples: Long,
    val sampleRate: Int = 500_000,
)
