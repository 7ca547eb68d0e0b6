/*
 * Foreground service that runs a recording: it opens the M500, starts stream-on, and hands the
 * device to a RecordingEngine whose WAV segments carry provenance from one RecordingSession. While
 * the phone mic is enabled it also captures 48 kHz mono into the `_mic` companion file. Every step
 * that touches the device or the files runs on one worker thread; engine callbacks, which arrive
 * on the engine's own threads, hand their stop to that worker too. A stop caused by a detach or a
 * loss is remembered with its wall time, so that re-attaching the device may resume recording.
 */
package com.ixrovik.m500

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.IBinder
import com.ixrovik.m500.prov.KeystoreSigner
import com.ixrovik.m500.prov.LocationLogger
import com.ixrovik.m500.prov.PcmDigest
import com.ixrovik.m500.prov.ProvenanceJson
import com.ixrovik.m500.prov.RecordingSession
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Each intent action becomes a task on the single worker, so startRecording, stopRecording, fail
 * and the LED command never overlap on the fields usb, engine, logger and mic. startRecording
 * builds a session in order: device, signer, location logger, mic capture and WAV factory. Only
 * then does it start the engine and the mic. stopRecording tears down from the engine to the
 * device and stores the stop cause with a wall time. Listener callbacks answer stall rounds on the
 * engine's thread and turn a loss or write error into a stop queued on the worker.
 */
class RecordingService : Service(), RecordingEngine.Listener {

    /**
     * One thread, so tasks run in the order they were queued. A stop queued after a start sees the
     * fields that start set.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "m500-recorder") }
    private val usbManager by lazy { getSystemService(Context.USB_SERVICE) as UsbManager }
    private val prefs by lazy { getSharedPreferences("m500", MODE_PRIVATE) }

    // One recording's parts; all null while idle.
    private var usb: M500Usb? = null
    private var engine: RecordingEngine? = null
    private var logger: LocationLogger? = null
    private var mic: MicCapture? = null

    /**
     * Any M500 detach queues a stop with cause "detach", which the next attach may resume from.
     * Other USB devices are ignored.
     */
    private val detachReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            if (M500Usb.matches(device)) worker.execute { stopRecording("detach") }
        }
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        registerReceiver(detachReceiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED), RECEIVER_EXPORTED)
        worker.execute {
            // This is the first task queued on the worker, so it completes before any start or
            // stop this instance handles.
            WavFile.recoverOrphans(contentResolver)
            if (engine == null) RecorderState.status.value = idleStatus()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_RECORD -> {
                // Called at once on the calling thread, as startForegroundService requires. A
                // later failure removes the notification in stopRecording.
                startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
                // The USB permission answer comes back here too; a refusal is not asked again.
                val refused = !intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
                worker.execute { if (refused) fail("USB permission denied") else startRecording() }
            }
            ACTION_STOP -> worker.execute { stopRecording("user") }
            // When a recording holds the device open, the command goes there. Only when usb is
            // null does flashIdleLed open the device briefly.
            ACTION_LED -> worker.execute { usb?.sendCommand(M500Usb.CMD_LED_FLASH) ?: flashIdleLed() }
            ACTION_ATTACHED -> worker.execute {
                val cause = prefs.getString(KEY_STOP_CAUSE, null)
                // Resumes only when no recording runs and AutoResume accepts the stored cause and
                // stop time against now. The cause is removed first, so one stop resumes at most
                // once.
                if (engine == null && AutoResume.shouldResume(cause, prefs.getLong(KEY_STOP_WALL_MS, 0L), System.currentTimeMillis())) {
                    prefs.edit().remove(KEY_STOP_CAUSE).apply()
                    startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
                    startRecording()
                } else if (engine == null) {
                    RecorderState.status.value = idleStatus()
                }
            }
        }
        // After the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        unregisterReceiver(detachReceiver)
        // Queued behind any pending task. shutdown then lets the queue drain but accepts no more
        // work.
        worker.execute { stopRecording("user") }
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * DeviceReady only means an M500 is enumerated, whether or not USB permission is held.
     */
    private fun idleStatus(): RecorderState.Status =
        if (M500Usb.find(usbManager) != null) RecorderState.Status.DeviceReady else RecorderState.Status.Idle

    private fun flashIdleLed() {
        val device = M500Usb.find(usbManager) ?: return
        // No prompt here. Without permission, the flash is dropped silently.
        if (!usbManager.hasPermission(device)) return
        M500Usb(usbManager, device).use { it.open(); it.sendCommand(M500Usb.CMD_LED_FLASH) }
    }

    /** Worker thread: open the device, then start the engine and, if enabled, the phone mic. */
    private fun startRecording() {
        // A duplicate RECORD during a recording does nothing.
        if (engine != null) return
        val device = M500Usb.find(usbManager)
        if (device == null) {
            fail("M500 not attached")
            return
        }
        if (!usbManager.hasPermission(device)) {
            // The grant comes back as ACTION_RECORD, which retries from here.
            val retry = Intent(this, RecordingService::class.java).setAction(ACTION_RECORD)
            usbManager.requestPermission(device,
                PendingIntent.getService(this, 0, retry, PendingIntent.FLAG_IMMUTABLE))
            return
        }
        // Starting disables the record button in MainActivity until Recording or an error replaces
        // it.
        RecorderState.status.value = RecorderState.Status.Starting
        try {
            val u = M500Usb(usbManager, device)
            u.open()
            // Stored before stream-on, so a failed command or a later exception still lets fail,
            // through stopRecording, close the device.
            usb = u
            check(u.sendCommand(M500Usb.CMD_STREAM_ON)) { "stream-on command failed" }
            val signer = KeystoreSigner(this).apply { ensureKey() }
            val locationGranted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            logger = if (locationGranted) LocationLogger(this).apply { start() } else null
            val session = RecordingSession(this, signer, logger)
            val anchors = UsbAnchorLog()
            // Shared counter handed to the engine and read by each segment's provenance context.
            val stalls = AtomicLong()
            val micWanted = prefs.getBoolean(KEY_MIC, false) &&
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            val micName = WavFile.nameFor(session.sessionStamp, mic = true)
            // If the constructor throws, mic stays null. The recording goes on and reports the mic
            // as unavailable.
            mic = if (micWanted) runCatching { MicCapture(session, micName) }.getOrNull() else null
            // Evaluated per call, so each segment sees the mic state at that moment: null when the
            // mic is not wanted, "unavailable" when it failed, "recording" until finish sets the
            // hash, then "complete".
            val companion: () -> ProvenanceJson.CompanionAudio? = {
                val m = mic
                when {
                    !micWanted -> null
                    m == null -> ProvenanceJson.CompanionAudio(micName, "mic", MIC_RATE, null, "unavailable")
                    else -> ProvenanceJson.CompanionAudio(micName, "mic", MIC_RATE, m.pcmSha256,
                        if (m.pcmSha256 != null) "complete" else "recording")
                }
            }
            // Counts segments. The first uses the base name and later ones part names, e.g. the
            // third call uses nameForPart(stamp, 3).
            var part = 0
            val wavFactory = {
                part++
                val name = if (part == 1) WavFile.nameFor(session.sessionStamp, mic = false)
                    else WavFile.nameForPart(session.sessionStamp, part)
                WavFile(contentResolver, name,
                    session.newSegmentContext({ anchors.sliceForCurrentSegment() }, companion, { stalls.get().toInt() }))
            }
            // The engine starts before the mic, so mic capture begins after the US stream.
            engine = RecordingEngine(u, wavFactory, this, anchors, stalls).also { it.start() }
            mic?.start()
            RecorderState.micStatus.value = when {
                mic != null -> "recording"
                micWanted -> "unavailable"
                else -> "off"
            }
            RecorderState.status.value = RecorderState.Status.Recording
        } catch (e: Exception) {
            // Any setup exception is reported and triggers a full stop, which closes whatever was
            // already opened.
            fail(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Worker thread: stop the device and finish both files; [cause] is kept for auto-resume. */
    private fun stopRecording(cause: String) {
        // engine is cleared first, so a second stop skips this block and keeps the stored cause.
        // For example, a detach stop followed by onDestroy's stop leaves "detach".
        val e = engine
        if (e != null) {
            engine = null
            // The mic is finished through the engine's beforeFinalize hook. Its hash is what
            // companion then reports as complete.
            e.stop(sendStopCommand = true, beforeFinalize = { mic?.finish() })
            prefs.edit().putString(KEY_STOP_CAUSE, cause).putLong(KEY_STOP_WALL_MS, System.currentTimeMillis()).apply()
        }
        // Also runs after finish. When no engine ran, as after a failed setup, an unfinished mic
        // file is dropped.
        mic?.abandon()
        mic = null
        RecorderState.micStatus.value = "off"
        logger?.stop()
        logger = null
        usb?.close()
        usb = null
        // An error status stays visible after the stop instead of being replaced by idle.
        if (RecorderState.status.value !is RecorderState.Status.Error) RecorderState.status.value = idleStatus()
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun fail(message: String) {
        RecorderState.status.value = RecorderState.Status.Error(message)
        stopRecording("error")
    }

    // ---- RecordingEngine.Listener (engine threads) ----

    override fun onReadStall(round: Int): Boolean {
        // Runs on the engine thread. true tells the engine to keep trying and false to give up.
        // With no device open, the engine gives up.
        val u = usb ?: return false
        return when (StallPolicy.actionFor(round, u.isDeviceStillEnumerated())) {
            StallPolicy.Action.RETRY_STREAM_ON -> {
                u.sendCommand(M500Usb.CMD_STREAM_OFF)
                u.sendCommand(M500Usb.CMD_STREAM_ON)
                true
            }
            StallPolicy.Action.REOPEN -> {
                // Stream-on is resent only after a successful reopen, but the engine is told to
                // keep going either way.
                if (u.reopen()) u.sendCommand(M500Usb.CMD_STREAM_ON)
                true
            }
            StallPolicy.Action.GIVE_UP -> false
        }
    }

    override fun onDeviceLost() {
        // The status changes at once from the engine thread. The stop itself waits its turn on the
        // worker.
        RecorderState.status.value = RecorderState.Status.Error("M500 lost")
        worker.execute { stopRecording("lost") }
    }

    override fun onWriteError(e: IOException) {
        RecorderState.status.value = RecorderState.Status.Error("write failed: ${e.message}")
        worker.execute { stopRecording("error") }
    }

    /**
     * Tapping the notification opens MainActivity. Its text reuses the Stop label.
     */
    private fun notification(): Notification = Notification.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(R.string.stop))
        .setContentIntent(PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
        .setOngoing(true)
        .build()

    /** The phone mic at 48 kHz mono into the `_mic` companion WAV, with anchors in frames. */
    private inner class MicCapture(session: RecordingSession, name: String) {
        private val anchors = UsbAnchorLog()
        private val digest = PcmDigest()
        // UNPROCESSED is chosen only when the platform reports support for it, and the MicSource
        // provenance records which source was used.
        private val unprocessed = getSystemService(AudioManager::class.java)
            .getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
        private val record = @Suppress("MissingPermission") AudioRecord(
            if (unprocessed) MediaRecorder.AudioSource.UNPROCESSED else MediaRecorder.AudioSource.MIC,
            MIC_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(AudioRecord.getMinBufferSize(MIC_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 8192))
        private val wav = WavFile(contentResolver, name,
            session.micSegmentContext({ anchors.sliceForCurrentSegment() },
                ProvenanceJson.MicSource(if (unprocessed) "UNPROCESSED" else "MIC", unprocessed, unprocessed, unprocessed)),
            MIC_RATE, 1)
        // Cleared by halt on the worker and read by the capture loop on its own thread.
        @Volatile private var running = false
        private var thread: Thread? = null
        // Guards release, so finish followed by abandon stops and releases the AudioRecord once.
        private var released = false

        /** Set once the file is finished; the US manifest then names it complete. */
        @Volatile var pcmSha256: String? = null
            private set

        init {
            // Cleans up and throws, which makes runCatching in startRecording yield null.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                wav.abandon()
                throw IOException("AudioRecord not initialized")
            }
        }

        fun start() {
            running = true
            record.startRecording()
            thread = Thread({
                // 9600 bytes is 4800 16-bit mono frames, i.e. 100 ms at 48 kHz.
                val buf = ByteArray(9600)
                var frames = 0L
                while (running) {
                    val n = record.read(buf, 0, buf.size)
                    // Zero or negative counts are skipped and the loop reads again while running.
                    if (n <= 0) continue
                    // Two bytes per mono frame. The anchor log receives the running frame count,
                    // not the byte count.
                    frames += n / 2
                    anchors.onBytes(frames)
                    wav.write(buf, n)
                    digest.update(buf, n)
                    RecorderState.micAudioTap?.onChunk(buf, n)
                }
            }, "m500-mic").also { it.start() }
        }

        private fun halt() {
            running = false
            // Waits up to 2 s for the loop to leave before the recorder is stopped and released.
            thread?.join(2000)
            if (released) return
            released = true
            runCatching { record.stop() }
            record.release()
        }

        fun finish() {
            halt()
            wav.finish()
            // Set only after the file is finished, which switches companion's status to complete.
            pcmSha256 = digest.hexDigest()
        }

        /** Drops a file that was never finished; a finished one stays. */
        fun abandon() {
            halt()
            wav.abandon()
        }
    }

    companion object {
        const val ACTION_RECORD = "com.ixrovik.m500.action.RECORD"
        const val ACTION_STOP = "com.ixrovik.m500.action.STOP"
        const val ACTION_LED = "com.ixrovik.m500.action.LED"
        const val ACTION_ATTACHED = "com.ixrovik.m500.action.ATTACHED"
        /** Preference (in "m500") that turns the phone-mic companion on. */
        const val KEY_MIC = "micEnabled"
        private const val KEY_STOP_CAUSE = "lastStopCause"
        private const val KEY_STOP_WALL_MS = "lastStopWallMs"
        private const val CHANNEL_ID = "recording"
        private const val NOTIFICATION_ID = 1
        private const val MIC_RATE = 48_000
    }
}
