/*
 * Holds process-wide recorder state: volatile slots for audio taps that receive raw byte chunks,
 * plus state flows that publish recording status, throughput statistics and microphone state to
 * collectors.
 */
package com.ixrovik.m500

import kotlinx.coroutines.flow.MutableStateFlow

object RecorderState {

    interface AudioTap {
        fun onChunk(data: ByteArray, length: Int)
    }

    /**
     * Volatile so a tap set or cleared on one thread is seen by the thread reading it.
     */
    @Volatile
    var usAudioTap: AudioTap? = null

    @Volatile
    var micAudioTap: AudioTap? = null

    sealed class Status {
        data object Idle : Status()
        data object DeviceReady : Status()
        data object Starting : Status()
        data object Recording : Status()
        data class Error(val message: String) : Status()
    }

    data class Stats(
        val totalBytes: Long = 0L,
        val elapsedMs: Long = 0L,
        val mbPerSec: Double = 0.0,
        val timeoutReads: Long = 0L,
        val droppedBytes: Long = 0L,
        val stallRecoveries: Long = 0L,
        val fileName: String = ""
    )

    val status = MutableStateFlow<Status>(Status.Idle)
    val stats = MutableStateFlow(Stats())

    val micStatus = MutableStateFlow("off")
}
