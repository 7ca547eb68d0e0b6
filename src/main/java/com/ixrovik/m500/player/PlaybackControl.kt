/*
 * Commands the ViewModel sends the engine: transport, sample-based seek and loop, mode, speed,
 * heterodyne, stream, gain and normalization, plus optional per-stream band limits.
 */
package com.ixrovik.m500.player

/**
 * The playback engine as the ViewModel drives it.
 */
interface PlaybackControl {
  fun play()
  fun pause()
  fun seekToSample(sample: Long)
  fun setLoop(aSample: Long?, bSample: Long?)
  fun setMode(mode: PlayerMode)
  fun setSpeedDivisor(divisor: Int)
  fun setHeterodyneHz(hz: Float)
  fun setStreamSel(sel: StreamSel)
  fun setGainDb(db: Float)
  fun setNormalize(enabled: Boolean)
  /** Limits only the [source] stream to the given band; no-op by default. */
  fun setBand(source: StreamSel, loHz: Float, hiHz: Float) {}
  /**
   * Does nothing by default, like setBand.
   */
  fun clearBand(source: StreamSel) {}
  fun release()
}
