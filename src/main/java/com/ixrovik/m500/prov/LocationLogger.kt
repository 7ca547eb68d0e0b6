/*
 * Collects GPS fixes, periodic clock anchor samples and a newline-delimited GNSS log of raw
 * measurement epochs, navigation messages and NMEA sentences, then hands them out in batches
 * through snapshot(). start() registers every listener so that all callbacks run on one
 * HandlerThread. Each callback builds its record outside the shared lock and only appends under
 * it. snapshot() copies and clears every buffer and counter in one locked step, then hashes and
 * gzips the log outside the lock. stop() unregisters each listener, ignoring failures, and quits
 * the thread; buffered data stays until the next snapshot().
 */
package com.ixrovik.m500.prov

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssMeasurementRequest
import android.location.GnssMeasurementsEvent
import android.location.GnssNavigationMessage
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.Executor
import java.util.zip.GZIPOutputStream

/**
 * Provenance collector for a recording session. Buffers fixes, clock samples
 * and — in the self-describing GNSS text log ([GNSS_LOG_FORMAT]) — the per-epoch
 * raw GNSS measurements (pseudorange/carrier-phase/Doppler/C/N0), GNSS
 * navigation messages, and the NMEA sentence stream; [snapshot] returns the log
 * gzipped together with its SHA-256 for the `PGNS` chunk.
 *
 * Callbacks run on one background HandlerThread; [snapshot] is called from the
 * caller's thread. Denied permissions and missing services are tolerated.
 */
class LocationLogger(context: Context) {

    /**
     * The application context is kept for permission checks, which run again on every start(),
     * snapshot() and status computation.
     */
    private val appContext = context.applicationContext
    private val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val thread = HandlerThread("m500-location")
    private lateinit var handler: Handler
    /**
     * Used only by the API 31+ measurement registration; it posts onto the same handler, so those
     * callbacks share the thread with the others. It relies on handler having been assigned in
     * start() before registration.
     */
    private val executor = Executor { r -> handler.post(r) }

    /**
     * Guards fixes, clockSamples, rawLog and the epoch, NMEA and navigation counters; the volatile
     * fields are written without it.
     */
    private val lock = Any()
    private val fixes = ArrayList<ProvenanceJson.Fix>()
    private val clockSamples = ArrayList<ProvenanceJson.ClockSample>()
    /**
     * Starts at 1 shl 20 = 1,048,576 bytes and grows as needed. It is emptied only by snapshot().
     */
    private val rawLog = ByteArrayOutputStream(1 shl 20)
    /**
     * Only the measurement status callback writes this, and only to clear it. Nothing sets it back
     * to true.
     */
    @Volatile private var rawSupported = true
    /**
     * -1 means no satellite status has arrived yet; otherwise it is the used-in-fix count from the
     * latest status callback.
     */
    @Volatile private var satsInUse = -1
    private var epochs = 0
    /**
     * elapsedRealtimeNanos of the last stored clock sample; it is not reset by snapshot().
     */
    private var lastClockRt = 0L
    private var navMsgs = 0
    private var nmeaCount = 0

    @Volatile private var started = false

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // satsInUse is read outside the lock, so a fix carries whatever count the most recent
            // status callback left.
            val fix = location.toFix(satsInUse)
            val rt = location.elapsedRealtimeNanos
            val sys = System.currentTimeMillis()
            val gps = location.time
            synchronized(lock) {
                fixes.add(fix)
                // Samples at most once per CLOCK_SAMPLE_NS, but always on the first fix after a
                // snapshot has emptied the list. Example: fixes at 0 s, 30 s and 61 s store
                // samples at 0 s and 61 s.
                if (clockSamples.isEmpty() || rt - lastClockRt >= CLOCK_SAMPLE_NS) {
                    clockSamples.add(ProvenanceJson.ClockSample(rt, gps, sys))
                    lastClockRt = rt
                }
            }
        }
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    private val gnssCallback = object : GnssMeasurementsEvent.Callback() {
        override fun onGnssMeasurementsReceived(event: GnssMeasurementsEvent) {
            // The timestamp is taken when the event is delivered, not from the receiver clock
            // inside the event.
            val rt = SystemClock.elapsedRealtimeNanos()
            // The line is formatted before taking the lock so the lock covers only the append and
            // the counter.
            val line = gnssEpochJson(rt, event)
            synchronized(lock) {
                rawLog.write(line)
                epochs++
            }
        }
        override fun onStatusChanged(status: Int) {
            // Other status values leave the flag unchanged.
            if (status == GnssMeasurementsEvent.Callback.STATUS_NOT_SUPPORTED) rawSupported = false
        }
    }

    // Each NMEA sentence becomes one tab-separated line: "nmea", receive time, sentence.
    private val nmeaListener = OnNmeaMessageListener { message, _ ->
        val rt = SystemClock.elapsedRealtimeNanos()
        // trimEnd removes the sentence's own trailing whitespace, such as line terminators, so
        // each record ends with exactly one newline.
        val line = ("nmea\t$rt\t${message.trimEnd()}\n").toByteArray(Charsets.US_ASCII)
        synchronized(lock) { rawLog.write(line); nmeaCount++ }
    }

    private val navCallback = object : GnssNavigationMessage.Callback() {
        override fun onGnssNavigationMessageReceived(event: GnssNavigationMessage) {
            val rt = SystemClock.elapsedRealtimeNanos()
            // The binary payload is Base64-encoded so it can sit inside a JSON string on one ASCII
            // line.
            val line = navLineJson(
                rt, event.svid, event.type, event.status, event.messageId,
                event.submessageId, Base64.getEncoder().encodeToString(event.data)
            ).toByteArray(Charsets.US_ASCII)
            synchronized(lock) { rawLog.write(line); navMsgs++ }
        }
    }

    private val gnssStatusCallback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            var used = 0
            // Counts only satellites flagged as used in the fix. For example, 12 tracked with 7
            // used gives 7.
            for (i in 0 until status.satelliteCount) if (status.usedInFix(i)) used++
            satsInUse = used
        }
    }

    /**
     * Without fine permission it returns before starting the thread, so started stays false and
     * nothing is registered.
     */
    fun start() {
        if (!hasFine()) {
            Log.w(TAG, "start() without ACCESS_FINE_LOCATION; logger inert")
            return
        }
        // The thread must be running before its looper is read, and handler must be set before any
        // registration, since the executor and the handler-based overloads post to it.
        thread.start()
        handler = Handler(thread.looper)

        runCatching {
            @Suppress("MissingPermission") // checked above
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener, thread.looper)
        }.onFailure { Log.w(TAG, "requestLocationUpdates failed: ${it.message}") }

        runCatching {
            // API 31+ registers with a full-tracking request through the executor; older levels
            // use the handler overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val req = GnssMeasurementRequest.Builder().setFullTracking(true).build()
                lm.registerGnssMeasurementsCallback(req, executor, gnssCallback)
            } else {
                @Suppress("DEPRECATION")
                lm.registerGnssMeasurementsCallback(gnssCallback, handler)
            }
        }.onFailure { Log.w(TAG, "registerGnssMeasurementsCallback failed: ${it.message}") }

        // Each registration is wrapped separately, so one unavailable service does not stop the
        // remaining ones.
        runCatching {
            lm.registerGnssNavigationMessageCallback(navCallback, handler)
        }.onFailure { Log.w(TAG, "registerGnssNavigationMessageCallback failed: ${it.message}") }

        runCatching { lm.addNmeaListener(nmeaListener, handler) }
            .onFailure { Log.w(TAG, "addNmeaListener failed: ${it.message}") }

        runCatching { lm.registerGnssStatusCallback(gnssStatusCallback, handler) }
            .onFailure { Log.w(TAG, "registerGnssStatusCallback failed: ${it.message}") }

        // Set even if every registration failed, so stop() still attempts each unregistration.
        started = true
    }

    /**
     * Each removal is wrapped on its own so one failure does not skip the rest. quitSafely lets
     * messages already queued run before the looper ends.
     */
    fun stop() {
        if (!started) {
            runCatching { thread.quitSafely() }
            return
        }
        runCatching { lm.removeUpdates(locationListener) }
        runCatching { lm.unregisterGnssMeasurementsCallback(gnssCallback) }
        runCatching { lm.unregisterGnssNavigationMessageCallback(navCallback) }
        runCatching { lm.removeNmeaListener(nmeaListener) }
        runCatching { lm.unregisterGnssStatusCallback(gnssStatusCallback) }
        runCatching { thread.quitSafely() }
        started = false
    }

    /**
     * Drain buffered events into a provenance snapshot (raw log gzipped + hashed).
     * The permission and provider status is derived at the time of the call.
     */
    fun snapshot(): Snapshot {
        val fixSnapshot: List<ProvenanceJson.Fix>
        val clockSnapshot: List<ProvenanceJson.ClockSample>
        val rawBytes: ByteArray
        val ep: Int; val nm: Int; val nv: Int; val rawSup: Boolean
        // All buffers and counters are copied and reset in one lock hold, so the counts always
        // describe exactly the bytes returned.
        synchronized(lock) {
            fixSnapshot = ArrayList(fixes).also { fixes.clear() }
            clockSnapshot = ArrayList(clockSamples).also { clockSamples.clear() }
            // reset() empties the stream for the next window.
            rawBytes = rawLog.toByteArray(); rawLog.reset()
            ep = epochs; nm = nmeaCount; nv = navMsgs
            epochs = 0; nmeaCount = 0; navMsgs = 0
            rawSup = rawSupported
        }

        val status = computeStatus(fixSnapshot)

        // The last-known fallback is looked up only when no GPS fix arrived in this window.
        val lastKnown = if (fixSnapshot.isEmpty()) lastKnownNetworkFix() else null

        val gz: ByteArray?
        val gnssLog: ProvenanceJson.GnssLog?
        if (rawBytes.isNotEmpty()) {
            // The hash and the recorded size are over the uncompressed bytes, not the gzip output.
            val sha = PcmDigest.sha256Hex(rawBytes)
            gz = gzip(rawBytes)
            gnssLog = ProvenanceJson.GnssLog("chunk:PGNS", "gzip", sha, rawBytes.size.toLong(), GNSS_LOG_FORMAT)
        } else { gz = null; gnssLog = null }

        // Taken from the first sample of the window. Example: gpsUtcMs 1,000,500 and systemUtcMs
        // 1,000,000 give 500.
        val delta = clockSnapshot.firstOrNull()?.let { it.gpsUtcMs - it.systemUtcMs }

        // cellTimeUtcMs is always null here. gzBytes and gnss.log are both null exactly when no
        // log bytes were buffered.
        return Snapshot(
            status = status,
            fixes = fixSnapshot,
            lastKnown = lastKnown,
            cellTimeUtcMs = null,
            gnss = ProvenanceJson.GnssInfo(rawSup, ep, nm, gnssLog, nv),
            gzBytes = gz,
            clockSamples = clockSnapshot,
            gpsToSystemDeltaMs = delta
        )
    }

    /**
     * Permissions are checked first, then whether the GPS provider is enabled, then whether this
     * window has fixes. A failing enabled check counts as location_off.
     */
    private fun computeStatus(fixSnapshot: List<ProvenanceJson.Fix>): String {
        return when {
            !hasFine() -> if (hasCoarse()) "coarse_only"
                          else "permission_denied"
            else -> {
                val enabled = runCatching {
                    lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                }.getOrDefault(false)
                when {
                    !enabled -> "location_off"
                    fixSnapshot.isNotEmpty() -> "fix"
                    else -> "no_fix"
                }
            }
        }
    }

    // --- Helpers --------------------------------------------------------

    private fun Location.toFix(sats: Int) = ProvenanceJson.Fix(
        tRealtimeNs = elapsedRealtimeNanos,
        utcMs = time,
        lat = latitude,
        lon = longitude,
        altMslM = if (hasAltitude()) altitude else null,
        hAccM = if (hasAccuracy()) accuracy.toDouble() else null,
        vAccM = if (hasVerticalAccuracy()) verticalAccuracyMeters.toDouble() else null,
        speedMps = if (hasSpeed()) speed.toDouble() else null,
        bearingDeg = if (hasBearing()) bearing.toDouble() else null,
        satUsed = sats
    )

    @Suppress("MissingPermission")
    private fun lastKnownNetworkFix(): ProvenanceJson.Fix? {
        // Needs at least one location permission. It tries the network provider first, then GPS.
        if (!hasFine() && !hasCoarse()) return null
        val loc = runCatching { lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull()
            ?: runCatching { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
            ?: return null
        // -1 because a cached location has no matching satellite status.
        return loc.toFix(-1)
    }

    private fun gzip(data: ByteArray): ByteArray {
        // The initial capacity is a quarter of the input plus 64 bytes and grows if the output is
        // larger.
        val bos = ByteArrayOutputStream(data.size / 4 + 64)
        // use() closes the gzip stream, which writes the trailer; the bytes are read only after
        // that.
        GZIPOutputStream(bos).use { it.write(data) }
        return bos.toByteArray()
    }

    /**
     * Checked on every call, so the result reflects grants changed after start().
     */
    private fun hasFine() = appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    private fun hasCoarse() = appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * One GnssMeasurementsEvent epoch as a single JSON line: the delivery
     * elapsedRealtimeNanos, the receiver clock block and one entry per
     * measurement, with carrier frequency when the platform reports it.
     */
    private fun gnssEpochJson(rt: Long, event: GnssMeasurementsEvent): ByteArray {
        // Optional clock fields are omitted when the platform does not report them, instead of
        // being written as null.
        val c = event.clock
        val sb = StringBuilder(384)
        sb.append("{\"type\":\"gnss\",\"tRt\":").append(rt)
        sb.append(",\"clk\":{\"timeNs\":").append(c.timeNanos)
        if (c.hasFullBiasNanos()) sb.append(",\"fullBiasNs\":").append(c.fullBiasNanos)
        if (c.hasBiasNanos()) sb.append(",\"biasNs\":").append(c.biasNanos)
        if (c.hasDriftNanosPerSecond()) sb.append(",\"driftNsps\":").append(c.driftNanosPerSecond)
        // The discontinuity count is always written; it closes the clk object.
        sb.append(",\"hwDisc\":").append(c.hardwareClockDiscontinuityCount).append('}')
        sb.append(",\"sats\":[")
        // The flag puts a comma before every entry except the first, so an empty measurement list
        // gives "sats":[].
        var first = true
        for (m in event.measurements) {
            if (!first) sb.append(',')
            first = false
            sb.append(
                satJson(
                    m.svid, m.constellationType, m.cn0DbHz, m.state, m.timeOffsetNanos,
                    m.pseudorangeRateMetersPerSecond, m.receivedSvTimeNanos, m.receivedSvTimeUncertaintyNanos,
                    m.accumulatedDeltaRangeMeters, m.accumulatedDeltaRangeState,
                    m.accumulatedDeltaRangeUncertaintyMeters,
                    if (m.hasCarrierFrequencyHz()) m.carrierFrequencyHz else null
                )
            )
        }
        sb.append("]}\n")
        // The text is encoded as US-ASCII; every record ends with a newline, so the log is one
        // JSON object per line.
        return sb.toString().toByteArray(Charsets.US_ASCII)
    }

    /**
     * One drained window: the fixes, clock samples and GNSS counters cover only events since the
     * previous snapshot().
     */
    data class Snapshot(
        val status: String,
        val fixes: List<ProvenanceJson.Fix>,
        val lastKnown: ProvenanceJson.Fix?,
        val cellTimeUtcMs: Long?,
        val gnss: ProvenanceJson.GnssInfo,
        val gzBytes: ByteArray?,
        val clockSamples: List<ProvenanceJson.ClockSample>,
        val gpsToSystemDeltaMs: Long?
    )

    companion object {
        private const val TAG = "M500Location"
        /**
         * 60,000,000,000 ns is 60 s between stored clock samples.
         */
        private const val CLOCK_SAMPLE_NS = 60_000_000_000L // ~1/min anchor cadence

        /** Format id of the self-describing GNSS text log. */
        const val GNSS_LOG_FORMAT = "m500-gnss/2"

        /** One satellite measurement as a jsonl fragment. */
        internal fun satJson(
            svid: Int, con: Int, cn0: Double, state: Int, toffNs: Double, prrMps: Double,
            rxSvNs: Long, rxSvUncNs: Long, adrM: Double, adrState: Int, adrUncM: Double,
            carrierHz: Float?
        ): String {
            // Numbers are appended with their default string form. carrierHz is left out when
            // null, so the field appears only when the platform reports a carrier frequency.
            val sb = StringBuilder(224)
            sb.append("{\"svid\":").append(svid)
            sb.append(",\"con\":").append(con)
            sb.append(",\"cn0\":").append(cn0)
            sb.append(",\"state\":").append(state)
            sb.append(",\"toffNs\":").append(toffNs)
            sb.append(",\"prrMps\":").append(prrMps)
            sb.append(",\"rxSvNs\":").append(rxSvNs)
            sb.append(",\"rxSvUncNs\":").append(rxSvUncNs)
            sb.append(",\"adrM\":").append(adrM)
            sb.append(",\"adrState\":").append(adrState)
            sb.append(",\"adrUncM\":").append(adrUncM)
            if (carrierHz != null) sb.append(",\"carrierHz\":").append(carrierHz)
            sb.append('}')
            return sb.toString()
        }

        /** One GnssNavigationMessage as a single JSON line. */
        internal fun navLineJson(
            rt: Long, svid: Int, navType: Int, status: Int, msgId: Int, subId: Int, dataB64: String
        ): String = "{\"type\":\"nav\",\"tRt\":$rt,\"svid\":$svid,\"navType\":$navType," +
            "\"status\":$status,\"msgId\":$msgId,\"subId\":$subId,\"data\":\"$dataB64\"}\n"
    }
}
