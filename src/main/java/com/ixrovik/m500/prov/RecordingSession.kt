/*
 * Keeps the provenance chain for one recording and links it to the recording before it. On
 * construction it reads a persisted counter, last manifest hash and signature from shared
 * preferences and checks that signature. It then hands out SegmentContext objects that carry the
 * counter and a link to either the previous segment or the previous recording. Each finished
 * ultrasonic segment reports its manifest hash back through recordSegmentProvHash, which adds it
 * to the mic chain and re-persists the counter and hash with a fresh signature. The next session
 * therefore continues from where this one stopped.
 */
package com.ixrovik.m500.prov

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.ixrovik.m500.WavFile
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Per-recording provenance state, shared across every rotated segment of a
 * single recording:
 *   - a stable `recordingUuid`
 *   - `previousRecordingSha256`: the last persisted `.m500prov` hash, given
 *     to the first segment only
 *   - `prevSegmentSha256` linking consecutive rotated segments
 *   - a monotonic counter that only ever increments per segment, PERSISTED so
 *     it never resets
 *
 * A new [RecordingSession] is created per Start-of-recording; segment rotation
 * calls [newSegmentContext] which derives a fresh [SegmentContext].
 */
class RecordingSession(
    context: Context,
    private val signer: KeystoreSigner,
    private val locationLogger: LocationLogger?,
) {
    /**
     * Shared by every SegmentContext this session creates, including the mic one, so all files of
     * one recording carry the same UUID.
     */
    val recordingUuid: String = UUID.randomUUID().toString()
    val sessionStamp: String = WavFile.stampNow()

    /**
     * Properties initialise in declaration order, so prefs, app and device already exist when the
     * init block below reads prefs.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val app = loadApp(context)
    private val device = loadDevice()

    /**
     * Zero-based index handed to each new segment; getAndIncrement gives 0 to the first call, and
     * that 0 is what selects the previous-recording link instead of the previous-segment link.
     */
    private val segmentIndex = AtomicInteger(0)

    /** SHA-256 of the last finished segment's .m500prov (for prevSegmentSha256). */
    @Volatile private var lastSegmentProvHash: String? = null
    /** Last persisted `.m500prov` hash, loaded at construction, for previousRecordingSha256. */
    private val prevRecordingSha256Loaded: String?
    /**
     * Companion chain: `usSegments` for the `.m500mic` manifest — every
     * finished `.m500prov` of this recording, in the order recorded.
     */
    private val finishedUsSegments = ArrayList<ProvenanceJson.UsSegmentRef>()

    /** Persisted, only-ever-incremented counter across app restarts. */
    private var monotonicCounter: Long

    /**
     * True when the signature over the persisted `monotonicCounter` and hash
     * failed to verify at construction.
     */
    @Volatile
    var chainTampered: Boolean = false
        private set

    init {
        val counter = prefs.getLong(KEY_COUNTER, 0L)
        val lastHash = prefs.getString(KEY_HASH, null)
        val sigB64 = prefs.getString(KEY_SIG, null)
        // Verification runs once a counter or hash is stored; on a first run nothing is, and
        // tampered stays false. A missing signature counts as tampering.
        val tampered = (counter != 0L || lastHash != null) && (sigB64 == null ||
            try {
                // Rebuilds exactly the string persist signs; counter 12 and hash "ab12…" give
                // "12|ab12…", so changing this format in either place makes all existing state
                // fail to verify.
                val covered = "$counter|$lastHash".toByteArray(Charsets.US_ASCII)
                val sig = Base64.decode(sigB64, Base64.NO_WRAP)
                !signer.verify(covered, sig)
            } catch (_: Throwable) {
                // A malformed Base64 value or an exception from the verifier counts as tampering,
                // the same as a signature that does not match.
                true
            })
        if (tampered) {
            Log.w(
                TAG,
                "Persisted provenance counter signature did not verify — chain state reset or tampered",
            )
            chainTampered = true
        }
        // The loaded values are kept even when tampered; the flag only reports the failure, and
        // the chain still continues from them.
        prevRecordingSha256Loaded = lastHash
        monotonicCounter = counter
    }

    /** Called when starting each segment; only the first one links to the previous recording. */
    @Synchronized
    fun newSegmentContext(
        anchorSource: (() -> List<ProvenanceJson.SyncAnchor>)? = null,
        companionSource: (() -> ProvenanceJson.CompanionAudio?)? = null,
        stallSource: (() -> Int)? = null,
    ): SegmentContext {
        val idx = segmentIndex.getAndIncrement()
        // The counter rises by one per segment before being handed over, so with a stored 7 the
        // first segment carries 8 and the second 9; it reaches prefs only when a segment finishes,
        // through persist.
        monotonicCounter += 1
        // Segment 0 links to the last persisted hash of the previous recording and has no previous
        // segment; later segments link only to lastSegmentProvHash, which is whichever segment had
        // finished when this call ran.
        return SegmentContext(
            session = this,
            signer = signer,
            locationLogger = locationLogger,
            recordingUuid = recordingUuid,
            segmentIndex = idx,
            prevSegmentSha256 = if (idx == 0) null else lastSegmentProvHash,
            prevRecordingSha256 = if (idx == 0) prevRecordingSha256Loaded else null,
            monotonicCounter = monotonicCounter,
            app = app,
            device = device,
            startWallClockUtcMs = System.currentTimeMillis(),
            startElapsedRealtimeNs = SystemClock.elapsedRealtimeNanos(),
            anchorSource = anchorSource,
            companionSource = companionSource,
            stallSource = stallSource,
        )
    }

    /** Record a finished segment's `.m500prov` hash, file name, and index. */
    @Synchronized
    fun recordSegmentProvHash(provSha256: String, fileName: String?, segmentIndex: Int) {
        // Runs under the same lock as newSegmentContext, so a segment started after this returns
        // sees this hash as its predecessor.
        lastSegmentProvHash = provSha256
        finishedUsSegments.add(
            ProvenanceJson.UsSegmentRef(
                fileName = fileName,
                segmentIndex = segmentIndex,
                provSha256 = provSha256,
            ),
        )
        // Persists the session's current counter, which can already be ahead of this segment's own
        // value if a later segment was created before this one finished.
        persist(monotonicCounter, provSha256)
    }

    /** Finished ultrasonic segments so far, in order — for the `.m500mic` chain. */
    @Synchronized
    fun finishedSegments(): List<ProvenanceJson.UsSegmentRef> = ArrayList(finishedUsSegments)

    /**
     * Companion `.m500mic` context for the ONE mic file of this
     * recording. Reuses the session's UUID and signing key but
     * stamps its own local clock anchor and omits the ultrasonic-only
     * fields (location, companion audio, write stalls).
     */
    @Synchronized
    fun micSegmentContext(
        anchorSource: () -> List<ProvenanceJson.SyncAnchor>,
        micSourceInfo: ProvenanceJson.MicSource,
    ): SegmentContext = SegmentContext(
        session = this,
        signer = signer,
        locationLogger = null,
        recordingUuid = recordingUuid,
        segmentIndex = 0,
        prevSegmentSha256 = null,
        prevRecordingSha256 = null,
        monotonicCounter = monotonicCounter.coerceAtLeast(1L),
        app = app,
        device = device,
        startWallClockUtcMs = System.currentTimeMillis(),
        startElapsedRealtimeNs = SystemClock.elapsedRealtimeNanos(),
        role = "mic",
        sampleRate = 48_000,
        anchorSource = anchorSource,
        companionSource = null,
        stallSource = null,
        micSourceInfo = micSourceInfo,
    )

    /**
     * Writes all three keys in one edit that apply() commits asynchronously; a null signature
     * removes KEY_SIG, because putString with null acts as a remove.
     */
    private fun persist(counter: Long, hash: String) {
        // Sign "counter|hash" so a hand‑edited prefs value is detectable at
        // next init.
        val covered = "$counter|$hash".toByteArray(Charsets.US_ASCII)
        // A signing exception becomes null, so finishing a segment never fails at this step.
        val sig = runCatching { signer.sign(covered) }.getOrNull()
        prefs.edit()
            .putLong(KEY_COUNTER, counter)
            .putString(KEY_HASH, hash)
            .putString(KEY_SIG, sig?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
            .apply()
        // NB: if signing fails the counter/hash are still persisted unsigned.
    }

    private fun loadApp(context: Context): ProvenanceJson.App {
        val pkg = context.packageName
        // If the package lookup throws, the manifest gets "unknown" and version code 0 instead.
        val pi = runCatching { context.packageManager.getPackageInfo(pkg, 0) }.getOrNull()
        return ProvenanceJson.App(
            packageName = pkg,
            versionName = pi?.versionName ?: "unknown",
            versionCode = pi?.longVersionCode ?: 0L,
        )
    }

    /**
     * Build fields are read once per session and reused unchanged for every segment.
     */
    private fun loadDevice(): ProvenanceJson.Device = ProvenanceJson.Device(
        manufacturer = Build.MANUFACTURER ?: "unknown",
        model = Build.MODEL ?: "unknown",
        buildFingerprint = Build.FINGERPRINT ?: "unknown",
        androidSdk = Build.VERSION.SDK_INT,
    )

    companion object {
        private const val TAG = "M500Session"
        private const val PREFS = "m500_provenance"
        private const val KEY_COUNTER = "monotonicCounter"
        // The value under this key is the last finished ultrasonic segment's manifest hash, which
        // the next session reads back as previousRecordingSha256.
        private const val KEY_HASH = "lastRecordingProvHash"
        private const val KEY_SIG = "chainSig"
    }
}
