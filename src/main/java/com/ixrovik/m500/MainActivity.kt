/*
 * The recorder screen and the app's start. Record and Stop go to RecordingService; the screen only
 * shows what RecorderState publishes: the status with the running figures, the live spectrogram
 * and the two level meters, fed by one SpectroEngine per stream through the audio taps. The mic
 * button turns the phone-mic companion on or off (asking for RECORD_AUDIO first), the LED button
 * flashes the device LED and the library button opens the library. An attached M500 arrives here
 * as USB_DEVICE_ATTACHED and is handed to the service, which decides whether to resume.
 */
package com.ixrovik.m500

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.ixrovik.m500.viz.LevelMeterView
import com.ixrovik.m500.viz.SpectroEngine
import com.ixrovik.m500.viz.SpectrogramView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Creates two SpectroEngine instances, one at its default rate for the US stream and one at 48 kHz
 * for the phone mic. In onCreate it ties them to the views and publishes them as RecorderState's
 * audio taps. While the activity is started, one coroutine collects RecorderState's status, stats
 * and mic status together. render uses each combined value both to draw the text and record button
 * and to start or stop the engines. The mic choice is stored only as a shared preference that
 * RecordingService reads when a recording starts.
 */
class MainActivity : Activity() {

    private lateinit var recordButton: Button
    private lateinit var statusText: TextView
    private lateinit var spectrogram: SpectrogramView
    private lateinit var usMeter: LevelMeterView
    private lateinit var micMeter: LevelMeterView
    private lateinit var micButton: Button
    private lateinit var ledButton: Button
    private lateinit var libraryButton: Button

    private val usEngine = SpectroEngine()
    /**
     * 48 000 matches the rate at which RecordingService captures the phone mic.
     */
    private val micEngine = SpectroEngine(sampleRate = 48_000)
    private var scope: CoroutineScope? = null
    /**
     * Same file as RecordingService reads. Changing KEY_MIC here takes effect at the next
     * recording start.
     */
    private val prefs by lazy { getSharedPreferences("m500", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        recordButton = findViewById(R.id.recordButton)
        statusText = findViewById(R.id.statusText)
        spectrogram = findViewById(R.id.spectrogram)
        usMeter = findViewById(R.id.usMeter)
        micMeter = findViewById(R.id.micMeter)
        micButton = findViewById(R.id.micButton)
        ledButton = findViewById(R.id.ledButton)
        libraryButton = findViewById(R.id.libraryButton)

        spectrogram.engine = usEngine
        usMeter.engine = usEngine
        micMeter.engine = micEngine
        // The taps are process-wide. onDestroy clears each one only while it still points at this
        // activity's engine, so a newer instance's taps survive.
        RecorderState.usAudioTap = usEngine
        RecorderState.micAudioTap = micEngine

        recordButton.setOnClickListener {
            if (RecorderState.status.value == RecorderState.Status.Recording) {
                startService(serviceIntent(RecordingService.ACTION_STOP))
            } else {
                // startForegroundService obliges the service to call startForeground promptly. The
                // service does that on ACTION_RECORD, so stop and LED use plain startService.
                startForegroundService(serviceIntent(RecordingService.ACTION_RECORD))
            }
        }
        micButton.setOnClickListener { toggleMic() }
        ledButton.setOnClickListener { startService(serviceIntent(RecordingService.ACTION_LED)) }
        libraryButton.setOnClickListener { startActivity(Intent(this, LibraryActivity::class.java)) }
        // Draws the button from the saved preference before any status arrives.
        renderMicButton()

        // LocationLogger records a fix into each recording only with this permission.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The answer is not handled here. The service checks this permission itself at each
            // recording start.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_LOCATION)
        }
        // Every creation wakes the service, even without an attach, so the service's onCreate
        // publishes the idle or device-ready status.
        handleAttach(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAttach(intent)
    }

    /** Wakes the service, which looks for the device; an attach may also resume a recording. */
    private fun handleAttach(intent: Intent?) {
        val attached = intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED
        // A null action matches no branch in onStartCommand. Its only effect is the service's
        // onCreate when the service was not already running.
        startService(serviceIntent(if (attached) RecordingService.ACTION_ATTACHED else null))
    }

    private fun serviceIntent(action: String?) = Intent(this, RecordingService::class.java).setAction(action)

    override fun onStart() {
        super.onStart()
        // A fresh scope per start, cancelled in onStop, so rendering and engine start and stop
        // happen only while the activity is started.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope = s
        s.launch {
            combine(RecorderState.status, RecorderState.stats, RecorderState.micStatus) { st, stats, mic ->
                Triple(st, stats, mic)
            }.collect { (st, stats, mic) -> render(st, stats, mic) }
        }
    }

    override fun onStop() {
        scope?.cancel()
        scope = null
        super.onStop()
    }

    override fun onDestroy() {
        // Stopped here as well as in render, because a recording may still be running when the
        // activity is destroyed.
        usEngine.stop()
        micEngine.stop()
        if (RecorderState.usAudioTap === usEngine) RecorderState.usAudioTap = null
        if (RecorderState.micAudioTap === micEngine) RecorderState.micAudioTap = null
        super.onDestroy()
    }

    private fun render(status: RecorderState.Status, stats: RecorderState.Stats, mic: String) {
        val recording = status == RecorderState.Status.Recording
        recordButton.setText(if (recording) R.string.stop else R.string.record)
        // Disabled only while Starting, so a second tap cannot send RECORD again in mid-start.
        recordButton.isEnabled = status != RecorderState.Status.Starting
        // The US engine runs for any recording. The mic engine runs only while the mic status is
        // exactly "recording", the string the service publishes.
        if (recording) { usEngine.start(); if (mic == "recording") micEngine.start() else micEngine.stop() }
        else { usEngine.stop(); micEngine.stop() }
        usMeter.active = recording
        micMeter.active = recording && mic == "recording"
        val head = when (status) {
            RecorderState.Status.Idle -> "M500 not attached"
            RecorderState.Status.DeviceReady -> "M500 ready"
            RecorderState.Status.Starting -> "Starting…"
            RecorderState.Status.Recording -> "Recording"
            is RecorderState.Status.Error -> "Error: ${status.message}"
        }
        val micLine = when (mic) {
            "recording" -> getString(R.string.mic_status_recording)
            "unavailable" -> getString(R.string.mic_status_unavailable)
            else -> null
        }
        statusText.text = buildString {
            append(head)
            // An empty file name means there are no running figures, so only the head and mic
            // lines appear.
            if (stats.fileName.isNotEmpty()) {
                append('\n').append(stats.fileName)
                // Locale.US keeps a dot as the decimal separator. For example, 12 345 678 bytes at
                // 1.5 MB/s shows as "12.3 MB · 1.50 MB/s".
                append(String.format(Locale.US, "\n%.1f MB · %.2f MB/s · %s",
                    stats.totalBytes / 1_000_000.0, stats.mbPerSec,
                    RecordingListAdapter.formatDuration(stats.elapsedMs)))
                append(String.format(Locale.US, "\ntimeouts %d · dropped %d B · stalls %d",
                    stats.timeoutReads, stats.droppedBytes, stats.stallRecoveries))
            }
            micLine?.let { append('\n').append(it) }
        }
    }

    private fun toggleMic() {
        // Turning the mic off needs no check. Turning it on needs RECORD_AUDIO first, and a
        // rationale dialog comes first when the system says one should be shown.
        if (prefs.getBoolean(RecordingService.KEY_MIC, false)) {
            setMic(false)
        } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            setMic(true)
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            AlertDialog.Builder(this)
                .setMessage(R.string.mic_rationale)
                .setPositiveButton(R.string.action_ok) { _, _ -> requestMic() }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
        } else {
            requestMic()
        }
    }

    private fun requestMic() = requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_MIC) return
        // An empty grantResults, as after a cancelled request, counts as denied and leaves the
        // preference off.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) setMic(true)
        else Toast.makeText(this, R.string.mic_denied, Toast.LENGTH_SHORT).show()
    }

    private fun setMic(on: Boolean) {
        // Only the preference changes. A recording already running keeps its mic state, because
        // the service reads KEY_MIC only in startRecording.
        prefs.edit().putBoolean(RecordingService.KEY_MIC, on).apply()
        renderMicButton()
    }

    private fun renderMicButton() {
        val on = prefs.getBoolean(RecordingService.KEY_MIC, false)
        micButton.text = getString(R.string.mic_toggle) + if (on) " ●" else " ○"
        micButton.setTextColor(if (on) 0xFF00E5FF.toInt() else 0xFF888888.toInt())
    }

    companion object {
        private const val REQ_LOCATION = 1
        private const val REQ_MIC = 2
    }
}
