/*
 * Moves audio bytes from a USB device into WAV files using two threads and a fixed pool of
 * reusable 128 KiB chunks. The reader takes a free chunk, fills it from the device and queues it.
 * The writer appends each chunk to the current file and returns it to the pool. When the pool is
 * empty, the reader still drains the device into a scratch buffer and counts those bytes as
 * dropped. The writer moves to a new file before the data would pass 2,000,000,000 bytes, and it
 * finishes or abandons its open file on any exit. stop halts the reader first, then lets the
 * writer drain.
 */
package com.ixrovik.m500

import android.os.Process
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Record pipeline core: a reader thread streams raw bytes out of the USB device
 * into a pool of fixed-size chunks, and a writer thread appends them to the WAV file.
 *
 * Filesystem specifics live in a [WavFile] implementation, so this class stays
 * storage-agnostic. Runs of read timeouts (not single polls) are reported to the
 * listener; when it returns false the device is reported lost and the reader exits.
 */
internal class RecordingEngine(
    private val usb: M500Usb,
    private val wavFactory: () -> WavFile,
    private val listener: Listener,
    private val anchorLog: UsbAnchorLog? = null,
    private val stallCounter: AtomicLong? = null
) {

    fun start() {
        // Fills the pool before either thread exists, so the reader's first poll finds chunks.
        // start is meant to run once: the queue's capacity is POOL_CHUNKS, and add throws
        // IllegalStateException when the queue is full.
        for (i in 0 until POOL_CHUNKS) freePool.add(Chunk())
        // Time base for the elapsed time and rate that publishStats reports.
        startedAt = SystemClock.elapsedRealtime()
        readerThread = Thread(::readerLoop, "m500-usb-reader").also { it.start() }
        writerThread = Thread(::writerLoop, "m500-wav-writer").also { it.start() }
    }

    /**
     * Stops the reader, then lets the writer drain the queue and finalize the file
     * (so a partial file stays playable). Each thread is joined with a timeout and
     * interrupted if it does not finish in time.
     *
     * @param sendStopCommand whether to send command 4 to the device after the reader stops.
     * @param beforeFinalize run after the reader has stopped and before the writer is
     *        told to drain and finalize.
     */
    fun stop(sendStopCommand: Boolean, beforeFinalize: (() -> Unit)? = null) {
        // The reader sees this at its next loop check. A read already in progress finishes first,
        // which is why the join waits before interrupting.
        readerRun = false
        readerThread?.let { t ->
            t.join(3000)
            if (t.isAlive) {
                t.interrupt()
                t.join(2000)
            }
        }
        // Runs only after the reader has been joined or given up on. Any failure is swallowed, so
        // finalizing still happens.
        if (sendStopCommand) runCatching { usb.sendCommand(M500Usb.CMD_STREAM_OFF) }
        beforeFinalize?.let { runCatching { it() } }
        // After this the writer keeps looping until filled is empty, so every chunk the reader
        // queued is written before the file is finished.
        writerRun = false
        writerThread?.let { t ->
            t.join(10000)
            if (t.isAlive) {
                t.interrupt()
                t.join(2000)
            }
        }
        // Final snapshot taken after both threads are done, so the totals include the last chunks.
        publishStats()
    }

    /**
     * Each callback runs on the engine thread named in its comment, never on the main thread.
     */
    interface Listener {
        /** READER thread: three read timeouts in a row. Return whether to keep
         *  waiting; false = give up. */
        fun onReadStall(round: Int): Boolean

        /** READER thread: called after onReadStall returned false; the reader then exits. */
        fun onDeviceLost()

        /** WRITER thread: writing the file failed. */
        fun onWriteError(e: IOException)
    }

    /**
     * One pooled buffer. len is how many bytes of buf the last read filled, and only that prefix
     * is written.
     */
    private class Chunk(val buf: ByteArray = ByteArray(M500Usb.READ_SIZE)) {
        var len = 0
    }

    /**
     * A chunk sits in at most one of these queues, or is held by the single thread that took it.
     * That exclusive ownership is what lets buf be reused without copying.
     */
    private val freePool = ArrayBlockingQueue<Chunk>(POOL_CHUNKS)
    private val filled = ArrayBlockingQueue<Chunk>(POOL_CHUNKS)
    /** Dump target while the pool is temporarily empty — those bytes never reach the file. */
    private val scratch = ByteArray(M500Usb.READ_SIZE)

    /**
     * Separate flags let stop end the reader while the writer keeps draining.
     */
    @Volatile private var readerRun = true
    @Volatile private var writerRun = true

    /**
     * These counters are shared by the reader, the writer and the thread calling stop, hence
     * atomic. totalBytes counts only bytes written to files; droppedBytes counts bytes read into
     * scratch.
     */
    private val totalBytes = AtomicLong()
    private val timeoutReads = AtomicLong()
    private val droppedBytes = AtomicLong()
    private var startedAt = 0L

    private var readerThread: Thread? = null
    private var writerThread: Thread? = null

    /**
     * Written by the writer on each new file and read by publishStats on whichever thread calls
     * it.
     */
    @Volatile private var currentFileName: String = ""

    private fun readerLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        // consecutiveTimeouts counts empty reads in a row. round counts how many times the
        // listener has been asked during the current stall.
        var consecutiveTimeouts = 0
        var round = 0
        // Counts every byte read since start, whether kept or dropped.
        var cumulativeWritten = 0L
        while (readerRun) {
            // Non-blocking. An empty pool means the writer is behind, and the read then goes into
            // scratch instead of waiting.
            val chunk = freePool.poll()
            val buf = chunk?.buf ?: scratch
            val n = usb.readChunk(buf)
            if (n > 0) {
                cumulativeWritten += n
                anchorLog?.onBytes(cumulativeWritten)
                consecutiveTimeouts = 0
                // First data after a stall that reached the listener: the stall is counted once in
                // stallCounter and the round count starts over.
                if (round > 0) {
                    stallCounter?.incrementAndGet()
                    round = 0
                }
                if (chunk != null) {
                    chunk.len = n
                    filled.put(chunk) // blocks if the writer lags — natural backpressure
                } else {
                    // No free chunk was available, so these bytes went to scratch. They never
                    // reach the file but are still counted.
                    droppedBytes.addAndGet(n.toLong())
                }
            } else {
                // A read of zero or less returns the unused chunk to the pool at once.
                if (chunk != null) freePool.offer(chunk)
                timeoutReads.incrementAndGet()
                // Only every third timeout in a row reaches the listener, and none once stop has
                // cleared readerRun. Example: timeouts 1 and 2 just continue; the 3rd calls
                // onReadStall(1); after the reset, three more call onReadStall(2).
                if (++consecutiveTimeouts < StallPolicy.CONSECUTIVE_TIMEOUTS_PER_ROUND || !readerRun) continue
                round++
                if (!listener.onReadStall(round)) {
                    listener.onDeviceLost()
                    break
                }
                // The listener chose to keep waiting, so three more timeouts are needed before it
                // is asked again with the next round number.
                consecutiveTimeouts = 0
            }
        }
    }

    private fun writerLoop() {
        // declared outside the try so the finally block can finalize it
        var wav: WavFile? = null
        try {
            try {
                // Starting at zero makes the first chunk trigger a publish right away.
                var lastStats = 0L

                var w = wavFactory()
                wav = w
                currentFileName = w.displayName
                // Marks the segment start in the same measure as readerLoop's onBytes: every byte
                // read, written plus dropped.
                anchorLog?.markSegmentStart(totalBytes.get() + droppedBytes.get())
                publishStats()
                // Once stop clears writerRun, the loop continues until filled is empty, which
                // drains everything the reader queued.
                while (writerRun || !filled.isEmpty()) {
                    // The 200 ms timeout lets the loop recheck writerRun and refresh stats while
                    // no data arrives.
                    val chunk = filled.poll(200, TimeUnit.MILLISECONDS) ?: run {
                        publishStats()
                        continue
                    }
                    // Roll over to a new file before the data would exceed 2 GB
                    if (w.dataBytes + chunk.len > WavFile.SPLIT_AT_BYTES) {
                        // Example: dataBytes of 1,999,950,000 plus a 131,072-byte chunk gives
                        // 2,000,081,072, which is over the limit. The file is finished and that
                        // chunk starts the next file.
                        w.finish()
                        w = wavFactory()
                        wav = w
                        currentFileName = w.displayName
                        anchorLog?.markSegmentStart(totalBytes.get() + droppedBytes.get())
                    }
                    w.write(chunk.buf, chunk.len)
                    totalBytes.addAndGet(chunk.len.toLong())
                    // The tap sees exactly the bytes just written, read directly from the pooled
                    // buffer.
                    RecorderState.usAudioTap?.onChunk(chunk.buf, chunk.len)
                    // The chunk goes back to the pool only after the write and the tap, because
                    // the reader overwrites buf once it reuses the chunk.
                    freePool.offer(chunk)
                    val now = SystemClock.elapsedRealtime()
                    // Limits stats to one publish per STATS_INTERVAL_MS while data flows.
                    if (now - lastStats >= STATS_INTERVAL_MS) {
                        lastStats = now
                        publishStats()
                    }
                }
            } catch (e: IOException) {
                // A write failure ends the loop, and the finally block still tries to finish the
                // file.
                listener.onWriteError(e)
            } catch (_: InterruptedException) {
                // stop() gave up on a stuck writer; finalize whatever was written
            }
        } finally {
            // Finalize what was written and close the descriptor on ANY exit, so a
            // partial file is left playable.
            runCatching { wav?.let { if (it.dataBytes > 0) it.finish() else it.abandon() } }
        }
    }

    private fun publishStats() {
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        val bytes = totalBytes.get()
        // Example: 48,000,000 bytes after 4,000 ms gives 48 / 4 = 12.0 MB/s. An elapsed time of 0
        // yields 0.0 instead of dividing by zero.
        RecorderState.stats.value = RecorderState.Stats(
            totalBytes = bytes,
            elapsedMs = elapsed,
            mbPerSec = if (elapsed > 0) bytes / 1_000_000.0 / (elapsed / 1000.0) else 0.0,
            timeoutReads = timeoutReads.get(),
            droppedBytes = droppedBytes.get(),
            stallRecoveries = stallCounter?.get() ?: 0L,
            fileName = currentFileName
        )
    }

    companion object {
        /**
         * Caps pooled memory at 64 × 131072 bytes, which also bounds how far the writer may lag
         * before reads spill into scratch.
         */
        private const val POOL_CHUNKS = 64
        private const val STATS_INTERVAL_MS = 500L
    }
}
