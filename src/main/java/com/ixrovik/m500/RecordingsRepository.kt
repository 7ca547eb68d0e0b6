/*
 * Lists, pairs, renames, deletes and shares WAV recordings kept under Music/M500/ in MediaStore,
 * and edits the chunk trailer that follows their audio data. Listing runs queryFlat, then
 * pairSlots, then pairRecordings. This turns flat cursor rows into display rows, where a main file
 * carries its _mic sibling. Mutations catch SecurityException and pass it to consentForAll, so
 * callers get Success, Failure, or NeedsConsent with an IntentSender to launch before retrying.
 * Trailer edits open the file read-write through withRwChannels, load everything after the data
 * chunk with slurpTrailer, build new bytes, and hand them to commitTrailer, which truncates,
 * rewrites and patches the RIFF size. Provenance probes share one worker thread and an LRU cache,
 * and every cache access synchronizes on the cache object.
 */
package com.ixrovik.m500

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.RecoverableSecurityException
import android.content.ClipData
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.util.LruCache
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.ixrovik.m500.RecordingsRepository.OpResult
import com.ixrovik.m500.RecordingsRepository.RedactOutcome
import com.ixrovik.m500.player.FlacMeta
import com.ixrovik.m500.prov.ClipChunk
import com.ixrovik.m500.prov.KeystoreSigner
import com.ixrovik.m500.prov.NoteChunk
import com.ixrovik.m500.prov.PcmDigest
import com.ixrovik.m500.prov.ProbeResult
import com.ixrovik.m500.prov.ProvenanceJson
import com.ixrovik.m500.prov.ProvenanceVerifier
import com.ixrovik.m500.prov.TagChunk
import com.ixrovik.m500.prov.VerifyResult
import com.ixrovik.m500.riff.Riff
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Recordings live in the user-visible shared Music collection via MediaStore,
 * scoped to Music/M500/. API 30+ queries with query-arg bundles, older levels
 * with the classic selection API.
 */
object RecordingsRepository {

    /** Main WAV filename suffix. */
    const val WAV_SUFFIX = ".wav"

    /** Paired raw-mic sibling suffix. */
    const val MIC_SUFFIX = "_mic.wav"

    /** Privacy-redacted copy suffix. */
    const val PUBLIC_SUFFIX = "-public"

    // Resolved on first use.
    private val COLLECTION: Uri by lazy { MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) }

    /**
     * Single background worker for provenance probes, plus an LRU cache of
     * their results — see [probe].
     */
    private val probeExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "m500-probe").apply { priority = 4 }
    }
    /**
     * Holds at most 128 probe results keyed by content Uri. It is only touched inside
     * synchronized(probeCache) because probe writes from the worker thread while cachedProbe and
     * invalidateProbe can run on any thread. An entry stays until it is evicted or invalidated, so
     * after a file's chunks change, invalidateProbe is what lets the next probe read the file
     * again.
     */
    private val probeCache by lazy { LruCache<Uri, ProbeResult>(128) }

    /** The runtime permission required to list recordings on this API level. */
    val readPermission: String
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            /**
             * From API 33 (TIRAMISU) reading audio uses the granular media permission. Below that,
             * the legacy external-storage read permission applies.
             */
            Manifest.permission.READ_MEDIA_AUDIO
        else
            Manifest.permission.READ_EXTERNAL_STORAGE

    /**
     * Only checks the permission chosen by readPermission for the running API level; it never
     * requests it.
     */
    fun hasReadPermission(context: Context): Boolean =
        context.checkSelfPermission(readPermission) == PackageManager.PERMISSION_GRANTED

    /**
     * Newest-first list of M500 recordings, already display-paired: a mic
     * sibling collapses into its parent row and orphaned mic files surface
     * as their own entries. Blocking IPC — call off the main thread.
     */
    fun query(context: Context): List<Recording> = pairRecordings(queryFlat(context))

    /**
     * Returns one unpaired Recording per row in Music/M500/, newest first. Any exception from the
     * query or the cursor is swallowed by runCatching, so the result is empty or holds only the
     * rows read before the failure.
     */
    private fun queryFlat(context: Context): List<Recording> {
        val resolver = context.contentResolver
        // Compared with OWNER_PACKAGE_NAME to set ownedByThisApp; a row whose owner column is
        // missing or null is never marked as owned.
        val ownPackage = context.packageName
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME,
        )
        // An equality match on RELATIVE_PATH, so only rows whose path is exactly Music/M500/ are
        // returned and files in subfolders are not.
        val selection = "${MediaStore.Audio.Media.RELATIVE_PATH}=?"
        val args = arrayOf(WavFile.RELATIVE_PATH)
        // DATE_ADDED is in seconds, so rows added within the same second have no defined order
        // relative to each other.
        val sort = "${MediaStore.Audio.Media.DATE_ADDED} DESC"
        val out = mutableListOf<Recording>()

        runCatching {
            // On API 30+ the selection, its arguments and the sort go in a query-args Bundle;
            // older levels use the deprecated five-argument query with the same values.
            val cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val queryArgs = Bundle().apply {
                    putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                    putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args)
                    putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sort)
                }
                resolver.query(COLLECTION, projection, queryArgs, null)
            } else {
                @Suppress("DEPRECATION")
                resolver.query(COLLECTION, projection, selection, args, sort)
            }
            // A null cursor leaves out empty; use closes the cursor even when a getter throws.
            cursor?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val nameCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                val addedCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
                val modifiedCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)
                val sizeCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
                val durationCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                // Uses the non-throwing lookup because the owner column may be absent; a result of
                // -1 makes every owner read as null.
                val ownerCol = c.getColumnIndex(MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME)
                while (c.moveToNext()) {
                    val id = c.getLong(idCol)
                    val owner = if (ownerCol >= 0 && !c.isNull(ownerCol)) c.getString(ownerCol) else null
                    // Each Uri is the same collection the query used with the row's _ID appended.
                    // A null name falls back to recording.wav and a null duration to 0 ms.
                    out += Recording(
                        uri = ContentUris.withAppendedId(COLLECTION, id),
                        id = id,
                        displayName = c.getString(nameCol) ?: "recording.wav",
                        dateAddedSec = c.getLong(addedCol),
                        dateModifiedSec = c.getLong(modifiedCol),
                        sizeBytes = c.getLong(sizeCol),
                        durationMsHint = if (c.isNull(durationCol)) 0L else c.getLong(durationCol),
                        isOwn = owner == ownPackage,
                    )
                }
            }
        }
        return out
    }

    /** Strips the `.wav` extension, a trailing `-public`, and any `_pNN` part suffix. */
    fun normalizedStem(name: String): String =
        name.removeSuffix(WAV_SUFFIX).removeSuffix(PUBLIC_SUFFIX).replace(Regex("_p\\d+$"), "")

    /**
     * Pair policy over display names: a main absorbs the first `_mic.wav`
     * carrying its exact or normalized stem. A mic whose stem matches no
     * main is an orphan; a paired mic gets no slot of its own. Pure.
     */
    fun pairSlots(names: List<String>): List<PairSlot> {
        // First index of each mic file's stem.
        val micIndexByStem = HashMap<String, Int>()
        // putIfAbsent keeps the first index per mic stem. With newest-first input, the newest mic
        // for a stem is the only one a main can absorb.
        names.forEachIndexed { i, n ->
            if (n.endsWith(MIC_SUFFIX)) micIndexByStem.putIfAbsent(n.removeSuffix(MIC_SUFFIX), i)
        }
        // Stems of every non-mic name with only .wav removed. A mic whose stem appears here or in
        // normStems is treated as claimed and gets no slot, including a second mic that shares the
        // stem.
        val exactStems = names.filterNot { it.endsWith(MIC_SUFFIX) }.mapTo(HashSet()) { it.removeSuffix(WAV_SUFFIX) }
        // Normalized stems let a main such as take-public.wav or take_p2.wav claim take_mic.wav.
        val normStems = names.filterNot { it.endsWith(MIC_SUFFIX) }.mapTo(HashSet()) { normalizedStem(it) }
        fun micOf(stem: String): Int? = micIndexByStem[stem]
        // Example: [a.wav, a_mic.wav, b_mic.wav, c_p1.wav] gives micIndexByStem {a:1, b:2}, exact
        // {a, c_p1} and normalized {a, c}. The result is slots (0, sibling 1), (2, orphan) and (3,
        // no sibling), in input order.
        return names.indices.mapNotNull { i ->
            val name = names[i]
            if (name.endsWith(MIC_SUFFIX)) {
                val stem = name.removeSuffix(MIC_SUFFIX)
                if (stem !in exactStems && stem !in normStems) {
                    // Orphan mics keep their own slot so the file remains visible in the list.
                    PairSlot(i, siblingIndex = null, isMicOrphan = true)
                } else {
                    null
                }
            } else {
                // The exact stem is tried before the normalized one, so for take_p2.wav a
                // take_p2_mic.wav wins over take_mic.wav.
                PairSlot(i, siblingIndex = micOf(name.removeSuffix(WAV_SUFFIX)) ?: micOf(normalizedStem(name)), isMicOrphan = false)
            }
        }
    }

    /**
     * Maps slots back onto flat by index, so flat must be the same list whose names were given to
     * pairSlots. A paired main gains micSibling, an orphan mic gains isMicOrphan, and every other
     * row is returned unchanged.
     */
    fun pairRecordings(flat: List<Recording>): List<Recording> {
        val slots = pairSlots(flat.map { it.displayName })
        return slots.map { slot ->
            val rec = flat[slot.index]
            slot.siblingIndex?.let { rec.copy(micSibling = flat[it]) }
                ?: if (slot.isMicOrphan) rec.copy(isMic = true) else rec
        }
    }

    /**
     * Keeps the current file's extension (`.wav` or `.flac`) on a typed
     * rename target. A typed known extension that differs is replaced
     * rather than doubled.
     */
    fun renameTargetFor(typed: String, currentName: String): String {
        val known = arrayOf(WAV_SUFFIX, ".flac")
        // A current name that ends in neither known extension is treated as .wav.
        val ext = known.firstOrNull { currentName.endsWith(it, ignoreCase = true) } ?: WAV_SUFFIX
        val name = typed.trim()
        // Example: typing Take 2.FLAC for current a.flac returns it as typed, keeping the typed
        // capitals.
        if (name.endsWith(ext, ignoreCase = true)) return name
        val otherExt = known.firstOrNull { name.endsWith(it, ignoreCase = true) }
        // Example: typing Take 2.wav for current a.flac drops the four characters of .wav and
        // yields Take 2.flac; typing Take 2 also yields Take 2.flac.
        val stem = if (otherExt != null) name.dropLast(otherExt.length) else name
        return stem + ext
    }

    /**
     * Main and mic names for a pair rename: strips a typed `.wav`, then one
     * `_mic`. Pure.
     */
    fun pairRenameTargets(typed: String): PairTargets {
        // Example: typing " walk_MIC.WAV " trims the spaces, drops .WAV, then drops _MIC, both
        // case-insensitively, giving walk.wav and walk_mic.wav.
        var stem = typed.trim()
        if (stem.endsWith(WAV_SUFFIX, ignoreCase = true)) stem = stem.dropLast(WAV_SUFFIX.length)
        // Only one _mic is removed, so walk_mic_mic leaves the stem walk_mic.
        if (stem.endsWith("_mic", ignoreCase = true)) stem = stem.dropLast("_mic".length)
        return PairTargets(usName = "$stem$WAV_SUFFIX", micName = "$stem$MIC_SUFFIX")
    }

    /** Rename refuses to steal a name another file holds; pure. */
    fun pairRenameCollision(existingNames: Set<String>, targets: PairTargets, selfNames: Set<String>): Boolean =
        (targets.usName in existingNames && targets.usName !in selfNames) ||
            (targets.micName in existingNames && targets.micName !in selfNames)

    /** Snapshot of every display name in Music/M500/ (collision checks). */
    fun queryDisplayNames(context: Context): Set<String> {
        // Runs the same Music/M500/ selection as queryFlat but projects only names and applies no
        // sort. Null names are skipped, and any failure returns whatever names were gathered,
        // possibly none.
        val resolver = context.contentResolver
        val projection = arrayOf(MediaStore.Audio.Media.DISPLAY_NAME)
        val selection = "${MediaStore.Audio.Media.RELATIVE_PATH}=?"
        val args = arrayOf(WavFile.RELATIVE_PATH)
        val out = HashSet<String>()
        runCatching {
            val cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val queryArgs = Bundle().apply {
                    putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                    putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args)
                }
                resolver.query(COLLECTION, projection, queryArgs, null)
            } else {
                @Suppress("DEPRECATION")
                resolver.query(COLLECTION, projection, selection, args, null)
            }
            cursor?.use { c ->
                val nameCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                while (c.moveToNext()) c.getString(nameCol)?.let { out += it }
            }
        }
        return out
    }

    /** The Music/M500/ entry named [displayName], or null when none. */
    fun queryUriForDisplayName(context: Context, displayName: String): Uri? {
        val resolver = context.contentResolver
        val projection = arrayOf(MediaStore.Audio.Media._ID)
        // Matches both the folder and the exact display name. If several rows match, the first one
        // the cursor yields wins.
        val selection = "${MediaStore.Audio.Media.RELATIVE_PATH}=? AND ${MediaStore.Audio.Media.DISPLAY_NAME}=?"
        val args = arrayOf(WavFile.RELATIVE_PATH, displayName)
        return runCatching {
            val cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val queryArgs = Bundle().apply {
                    putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                    putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args)
                }
                resolver.query(COLLECTION, projection, queryArgs, null)
            } else {
                @Suppress("DEPRECATION")
                resolver.query(COLLECTION, projection, selection, args, null)
            }
            // Column 0 is _ID, the only projected column. An empty cursor, a null cursor or a
            // thrown query all end as null.
            cursor?.use { c -> if (c.moveToNext()) ContentUris.withAppendedId(COLLECTION, c.getLong(0)) else null }
        }.getOrNull()
    }

    /**
     * Reads the display name straight from the item Uri. It gives null when the row is missing,
     * the name is null, or the query throws.
     */
    private fun queryDisplayName(resolver: ContentResolver, uri: Uri): String? = runCatching {
        resolver.query(uri, arrayOf(MediaStore.Audio.Media.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()

    /** The memoized probe result for [uri], or null when never probed. */
    fun cachedProbe(uri: Uri): ProbeResult? = synchronized(probeCache) { probeCache[uri] }

    /** Drops [uri]'s cached probe result, returning what was cached. */
    fun invalidateProbe(uri: Uri): ProbeResult? = synchronized(probeCache) { probeCache.remove(uri) }

    /**
     * Probes [uri]'s provenance on [probeExecutor], caching successful
     * results. [onResult] fires right away for a cached result, otherwise on
     * the worker thread with the result, or null when the probe failed.
     */
    fun probe(context: Context, uri: Uri, onResult: (ProbeResult?) -> Unit) {
        // A cache hit invokes onResult synchronously on the caller's thread before returning. A
        // miss invokes it later on the worker thread, so callers must handle both.
        cachedProbe(uri)?.let {
            onResult(it)
            return
        }
        // The application context's resolver is captured, so the queued task keeps no reference to
        // the passed context.
        val resolver = context.applicationContext.contentResolver
        // The single worker runs probes one at a time in submission order, so a burst of requests
        // queues up instead of running in parallel.
        probeExecutor.execute {
            val result = runCatching {
                ProvenanceVerifier.probe(resolver, uri)
            }.getOrNull()?.also {
                synchronized(probeCache) { probeCache.put(uri, it) }
            }
            // Called outside the cache lock, on the worker thread.
            onResult(result)
        }
    }

    // ── mutations ──

    /** Renames [uri]'s display name, translating a SecurityException into a consent request. */
    fun rename(context: Context, uri: Uri, newDisplayName: String): OpResult {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, newDisplayName)
        }
        return try {
            // The returned row count is not checked, so Success means only that no exception was
            // thrown.
            resolver.update(uri, values, null, null)
            OpResult.Success
        } catch (e: SecurityException) {
            consentFor(context, uri, e, deleteOp = false)
        } catch (e: Exception) {
            OpResult.Failure(e.message ?: "rename failed")
        }
    }

    /** Deletes [uri], translating a SecurityException into a consent request. */
    fun delete(context: Context, uri: Uri): OpResult {
        val resolver = context.contentResolver
        return try {
            // As with rename, Success means the call did not throw; the number of deleted rows is
            // not checked.
            resolver.delete(uri, null, null)
            OpResult.Success
        } catch (e: SecurityException) {
            consentFor(context, uri, e, deleteOp = true)
        } catch (e: Exception) {
            OpResult.Failure(e.message ?: "delete failed")
        }
    }

    /** Pair-aware delete: deleting a main takes its `_mic` sibling with it. */
    fun delete(context: Context, rec: Recording): OpResult {
        // Without a mic sibling this delegates to the single-Uri delete. Otherwise the main row is
        // deleted before the mic, and a SecurityException from either asks consent for both Uris
        // together.
        val mic = rec.micSibling ?: return delete(context, rec.uri)
        val resolver = context.contentResolver
        return try {
            resolver.delete(rec.uri, null, null)
            resolver.delete(mic.uri, null, null)
            OpResult.Success
        } catch (e: SecurityException) {
            consentForAll(context, listOf(rec.uri, mic.uri), e, deleteOp = true)
        } catch (e: Exception) {
            OpResult.Failure(e.message ?: "delete failed")
        }
    }

    /** Renames a recording and its mic sibling to the names from [pairRenameTargets]. */
    fun renamePair(context: Context, rec: Recording, newStemDisplayName: String): OpResult {
        // Without a mic sibling only the main name from pairRenameTargets is used, through rename,
        // and no collision check runs.
        val mic = rec.micSibling
            ?: return rename(context, rec.uri, pairRenameTargets(newStemDisplayName).usName)
        val targets = pairRenameTargets(newStemDisplayName)
        // The collision check reads a fresh snapshot of names. The pair's own current names are
        // exempt, so renaming a pair to its present stem is not reported as a collision.
        val names = queryDisplayNames(context)
        if (pairRenameCollision(names, targets, selfNames = hashSetOf(rec.displayName, mic.displayName))) {
            // Example: with existing names {a.wav, a_mic.wav, b.wav}, renaming the pair a.wav to b
            // gives targets b.wav and b_mic.wav. b.wav belongs to another file, so this returns a
            // Failure.
            return OpResult.Failure(context.getString(R.string.rename_collision))
        }
        val resolver = context.contentResolver
        return try {
            // The main is renamed before the mic, and each update is a separate call.
            resolver.update(rec.uri, ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, targets.usName)
            }, null, null)
            resolver.update(mic.uri, ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, targets.micName)
            }, null, null)
            OpResult.Success
        } catch (e: SecurityException) {
            // Consent covers both Uris with a write request, matching how the pair delete asks for
            // both.
            consentForAll(context, listOf(rec.uri, mic.uri), e, deleteOp = false)
        } catch (e: Exception) {
            OpResult.Failure(e.message ?: "rename failed")
        }
    }

    /**
     * Single-Uri form of consentForAll.
     */
    private fun consentFor(
        context: Context, uri: Uri, e: SecurityException, deleteOp: Boolean
    ): OpResult = consentForAll(context, listOf(uri), e, deleteOp)

    /**
     * The consent ladder: API 30+ gets a system write/delete request; older
     * levels unwrap [RecoverableSecurityException]; anything else is a plain
     * failure.
     */
    private fun consentForAll(
        context: Context, uris: List<Uri>, e: SecurityException, deleteOp: Boolean
    ): OpResult {
        val resolver = context.contentResolver
        return when {
            // On API 30+ the caught exception is not inspected. A system request covering all of
            // uris is always built, a delete request for deletes and a write request otherwise,
            // and its IntentSender goes back to the caller to launch.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                val pi = if (deleteOp) MediaStore.createDeleteRequest(resolver, uris)
                else MediaStore.createWriteRequest(resolver, uris)
                OpResult.NeedsConsent(pi.intentSender)
            }
            // Below API 30 only a RecoverableSecurityException offers a user action, and that
            // action comes from the exception itself, so uris is not used on this path.
            e is RecoverableSecurityException ->
                OpResult.NeedsConsent(e.userAction.actionIntent.intentSender)
            else -> OpResult.Failure(e.message ?: "permission denied")
        }
    }

    /**
     * Shares one Uri through the system chooser. Callers pass mime for non-WAV files, since it
     * defaults to audio/x-wav.
     */
    fun share(activity: Activity, uri: Uri, displayName: String, mime: String = "audio/x-wav") {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // The Uri is set both as EXTRA_STREAM and as ClipData. The ClipData is what lets
            // FLAG_GRANT_READ_URI_PERMISSION reach the app chosen through the chooser.
            clipData = ClipData.newRawUri(displayName, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_via)))
    }

    fun shareMultiple(activity: Activity, uris: List<Uri>, label: String, mime: String = "audio/x-wav") {
        // An empty list starts nothing.
        if (uris.isEmpty()) return
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = mime
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            // The ClipData starts from the first Uri under label and gains one item per further
            // Uri, so every shared Uri receives the read grant.
            clipData = ClipData.newRawUri(label, uris[0]).apply {
                for (i in 1 until uris.size) addItem(ClipData.Item(uris[i]))
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_via)))
    }

    // ── redacted share copies ──

    sealed class RedactOutcome {
        /**
         * The new public copy's Uri and the display name it was inserted under.
         */
        data class Redacted(val uri: Uri, val displayName: String) : RedactOutcome()

        /** No PLOC chunk and no plaintext location in PROV (or the file doesn't parse as RIFF). */
        data object NothingToRedact : RedactOutcome()

        // Plaintext PROV without a commitment that carries a first fix (or a
        // PGNS chunk exists), but no PLOC to strip: a redacted copy can't be
        // made.
        data object PlaintextV02 : RedactOutcome()
        /**
         * Holds a short message for the failed step.
         */
        data class Failure(val message: String) : RedactOutcome()
    }

    /**
     * Builds a redacted share copy in Music/M500: PLOC (and PGNS) chunks
     * dropped, RIFF size rewritten, all other bytes copied verbatim.
     *
     * Blocking IPC + file copy — run off the main thread.
     */
    fun prepareRedactedCopy(
        context: Context, src: Uri, displayName: String,
        onProgress: (Float) -> Unit,
    ): RedactOutcome {
        val resolver = context.contentResolver
        // A thrown or null open becomes a Failure before anything is inserted or written.
        val srcPfd = runCatching { resolver.openFileDescriptor(src, "r") }.getOrNull()
            ?: return RedactOutcome.Failure("could not open recording")

        srcPfd.use {
            FileInputStream(srcPfd.fileDescriptor).channel.use { readCh ->
                val fileSize = readCh.size()
                // Riff.parse pulls only the bytes it asks for through readAt instead of loading
                // the whole file. A parse exception becomes NothingToRedact.
                val layout = runCatching { Riff.parse(fileSize) { pos, len -> readAt(readCh, pos, len) } }
                    .getOrNull() ?: return RedactOutcome.NothingToRedact
                val hasPloc = layout.chunk("PLOC") != null
                val hasPgns = layout.chunk("PGNS") != null
                // The PROV payload is decoded as UTF-8 text before extraction; payloadSize is
                // narrowed to Int for the read.
                val prov = layout.chunk("PROV")?.let {
                    ProvenanceJson.extract(String(readBytes(readCh, it.payloadOffset, it.payloadSize.toInt()), Charsets.UTF_8))
                }
                // Without PLOC no copy is made. PlaintextV02 is chosen only when PROV exists, has
                // no commitment, and either carries a first-fix latitude or sits beside a PGNS
                // chunk; every other PLOC-less case is NothingToRedact.
                if (!hasPloc) {
                    return if (prov != null && prov.commitment == null &&
                        (prov.firstFixLat != null || hasPgns)
                    ) RedactOutcome.PlaintextV02
                    else RedactOutcome.NothingToRedact
                }
                // PLOC is always dropped here. PGNS is added to the drop set only when the file
                // has one.
                val drop = HashSet<String>().apply {
                    add("PLOC")
                    if (hasPgns) add("PGNS")
                }
                // Each LongArray is a start and end byte pair in the source. Ranges are copied up
                // to end exclusive, so totalBytes, the sum of end minus start, is the exact output
                // length.
                val keeps: List<LongArray> = Riff.keepRangesExcluding(layout, fileSize, drop)
                val totalBytes = keeps.sumOf { it[1] - it[0] }

                // Example: field.WAV loses its last four characters, matched case-insensitively,
                // and becomes field-public.wav. A name without .wav keeps its whole text as the
                // stem.
                val stem = if (displayName.endsWith(".wav", true)) displayName.dropLast(4) else displayName
                val outName = "$stem$PUBLIC_SUFFIX$WAV_SUFFIX"
                val values = ContentValues().apply {
                    put(MediaStore.Audio.Media.DISPLAY_NAME, outName)
                    put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav")
                    put(MediaStore.Audio.Media.RELATIVE_PATH, WavFile.RELATIVE_PATH)
                    // IS_PENDING 1 keeps the new row hidden from other apps until the copy is
                    // finished and the flag is cleared.
                    put(MediaStore.Audio.Media.IS_PENDING, 1)
                }
                // A null insert returns Failure, and no row exists to clean up.
                val outUri = resolver.insert(COLLECTION, values)
                    ?: return RedactOutcome.Failure("MediaStore insert failed")

                return try {
                    // The output is written sequentially from position 0 through the write
                    // channel's own position, while the source is read positionally.
                    resolver.openFileDescriptor(outUri, "rw")!!.use { outPfd ->
                        FileOutputStream(outPfd.fileDescriptor).channel.use { writeCh ->
                            copyRanges(readCh, writeCh, keeps, totalBytes, onProgress)
                            // RIFF size at offset 4 = total file bytes - 8,
                            // clamped to the Int range.
                            val riffSize = (totalBytes - 8).coerceAtMost(0x7FFFFFFFL).toInt()
                            // The size field is patched after the copy because dropping chunks
                            // changes the total. Example: kept ranges totalling 1,000,044 bytes
                            // give a RIFF size of 1,000,036.
                            val b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                            b.putInt(riffSize).flip()
                            // A positional write at offset 4 changes only those four bytes and
                            // leaves the channel position alone.
                            writeCh.write(b, 4L)
                            // force(true) flushes content and metadata to storage before the row
                            // is published.
                            writeCh.force(true)
                        }
                    }
                    // Clearing IS_PENDING publishes the copy, and this happens only after the
                    // bytes have been forced.
                    resolver.update(outUri, ContentValues().apply {
                        put(MediaStore.Audio.Media.IS_PENDING, 0)
                        put(MediaStore.Audio.Media.DURATION, layout.totalSamples * 1000 / layout.sampleRate)
                    }, null, null)
                    RedactOutcome.Redacted(outUri, outName)
                } catch (e: Exception) {
                    // On any failure the pending row is deleted best-effort; errors from that
                    // delete are ignored.
                    runCatching { resolver.delete(outUri, null, null) }
                    RedactOutcome.Failure(e.message ?: "copy failed")
                }
            }
        }
    }

    /**
     * Writes the PLOC payload as `<stem>.location-proof.json` into
     * Download/M500; null when there is no PLOC or the write fails.
     */
    fun exportLocationProof(context: Context, src: Uri, displayName: String): Uri? {
        val resolver = context.contentResolver
        // A missing PLOC chunk, an unreadable file or a parse error all return null before
        // anything is inserted.
        val ploc = readPlocPayload(resolver, src) ?: return null
        // Uses the same stem rule as the redacted copy: a trailing .wav, matched
        // case-insensitively, is dropped.
        val stem = if (displayName.endsWith(".wav", true)) displayName.dropLast(4) else displayName
        val proofName = "$stem.location-proof.json"

        // Written into the Downloads collection rather than Music, so the JSON proof never appears
        // among the listed recordings.
        val downloadsUri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, proofName)
            put(MediaStore.Downloads.MIME_TYPE, "application/json")
            put(MediaStore.Downloads.RELATIVE_PATH, "Download/M500")
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val outUri = resolver.insert(downloadsUri, values) ?: return null
        return try {
            // Writes the PLOC payload bytes unchanged. The !! turns a null descriptor into an
            // exception that the catch below handles.
            resolver.openFileDescriptor(outUri, "rw")!!.use { pfd ->
                FileOutputStream(pfd.fileDescriptor).use { it.write(ploc) }
            }
            resolver.update(outUri, ContentValues().apply {
                put(MediaStore.Downloads.IS_PENDING, 0)
            }, null, null)
            outUri
        } catch (e: Exception) {
            // Failure removes the pending row best-effort and returns null, as for the redacted
            // copy.
            runCatching { resolver.delete(outUri, null, null) }
            null
        }
    }

    /**
     * Any thrown step, including a null descriptor through !!, ends as null. return@use null
     * leaves the channel block early when there is no PLOC chunk.
     */
    private fun readPlocPayload(resolver: ContentResolver, uri: Uri): ByteArray? = runCatching {
        resolver.openFileDescriptor(uri, "r")!!.use { pfd ->
            FileInputStream(pfd.fileDescriptor).channel.use { ch ->
                val chunk = Riff.parse(ch.size()) { pos, len -> readAt(ch, pos, len) }.chunk("PLOC")
                    ?: return@use null
                // readBytes can return fewer bytes than payloadSize if the file ends early.
                readBytes(ch, chunk.payloadOffset, chunk.payloadSize.toInt())
            }
        }
    }.getOrNull()

    // ── notes ──

    /** Saves the trimmed [noteText] as the recording's signed note; an empty note removes it. */
    fun saveNote(
        context: Context, uri: Uri, noteText: String,
        onProgress: (Float) -> Unit,
    ): OpResult = withRwChannels(context, uri, "note save failed") { readCh, writeCh ->
        rewriteNote(context, readCh, writeCh, noteText.trim(), onProgress)
    }

    /**
     * Opens [uri] read-write and runs [block] on a read and a write channel
     * over it; a SecurityException becomes a consent request, any other
     * failure an [OpResult.Failure].
     */
    private fun withRwChannels(
        context: Context, uri: Uri, opFailed: String,
        block: (FileChannel, FileChannel) -> OpResult,
    ): OpResult {
        val resolver = context.contentResolver
        // openFileDescriptor can throw SecurityException when the app lacks write access, and that
        // becomes a consent request. A null descriptor is a plain failure.
        val pfd = try {
            resolver.openFileDescriptor(uri, "rw")
        } catch (e: SecurityException) {
            return consentFor(context, uri, e, deleteOp = false)
        } catch (e: Exception) {
            return OpResult.Failure(e.message ?: "could not open recording")
        } ?: return OpResult.Failure("could not open recording")
        // Both channels wrap the same descriptor, so reads and writes act on one open file. use
        // closes the descriptor once block returns or throws; the channels are not closed
        // separately.
        return pfd.use {
            try {
                val readCh = FileInputStream(pfd.fileDescriptor).channel
                val writeCh = FileOutputStream(pfd.fileDescriptor).channel
                block(readCh, writeCh)
            } catch (e: SecurityException) {
                consentFor(context, uri, e, deleteOp = false)
            } catch (e: Exception) {
                OpResult.Failure(e.message ?: opFailed)
            }
        }
    }

    /** Parsed layout, trailer offset and trailer bytes. */
    private class TrailerRegion(val layout: Riff.Layout, val trailerStart: Long, val bytes: ByteArray)

    /**
     * Parses the file and reads the trailer that follows the data chunk,
     * refusing a corrupt layout or a trailer over 96 MiB.
     */
    private fun slurpTrailer(readCh: FileChannel): TrailerRegion {
        val fileSize = readCh.size()
        val layout = Riff.parse(fileSize) { pos, len -> readAt(readCh, pos, len) }
        /**
         * The trailer begins after the data chunk plus one pad byte when the data size is odd,
         * keeping RIFF's even alignment. Example: data at offset 44 with 1001 bytes puts the
         * trailer at 44 + 1001 + 1 = 1046.
         */
        val trailerStart = layout.dataOffset + layout.dataSizeBytes + (layout.dataSizeBytes and 1L)
        val recordable = fileSize - trailerStart
        /**
         * A negative length means the data chunk claims to run past the end of the file.
         */
        if (recordable < 0L) throw IOException("corrupt WAV layout")
        /**
         * The whole trailer is held in memory, so it is capped at 96 MiB. The cap also keeps the
         * Int conversion below in range.
         */
        if (recordable > NoteChunk.MAX_TRAILER_BYTES) {
            throw IOException("trailer too large to edit (${recordable / (1024 * 1024)} MB)")
        }
        /**
         * An empty trailer gives an empty array without reading.
         */
        val bytes = if (recordable > 0L) readBytes(readCh, trailerStart, recordable.toInt()) else ByteArray(0)
        return TrailerRegion(layout, trailerStart, bytes)
    }

    /**
     * Replaces the note chunks in the trailer: an empty note removes them,
     * otherwise a new signed PNOT revision is written. The PCM hash comes
     * from PROV or the previous note when present, else from the data chunk.
     */
    private fun rewriteNote(
        context: Context,
        readCh: FileChannel,
        writeCh: FileChannel,
        noteText: String,
        onProgress: (Float) -> Unit,
    ): OpResult {
        val region = slurpTrailer(readCh)
        val layout = region.layout
        val trailerStart = region.trailerStart
        val trailerBytes = region.bytes
        // An empty note goes straight to the rebuild with no note chunks, so nothing is signed and
        // no audio is hashed.
        if (noteText.isEmpty()) {
            // Drop the note block; no re-sign.
            commitTrailer(writeCh, trailerStart,
                NoteChunk.rebuildTrailer(layout, trailerBytes, emptyList()))
            onProgress(1f)
            return OpResult.Success
        }
        // PROV and PNOT come from the layout Riff.parse built over the whole file, including the
        // trailer that is about to be replaced.
        val prov = layout.chunk("PROV")?.let {
            ProvenanceJson.extract(String(readBytes(readCh, it.payloadOffset, it.payloadSize.toInt()), Charsets.UTF_8))
        }
        val prevNote = layout.chunk("PNOT")?.let {
            ProvenanceJson.extractNote(String(readBytes(readCh, it.payloadOffset, it.payloadSize.toInt()), Charsets.UTF_8))
        }
        // The hash sources are tried in order so the audio is reread only as a last resort. The
        // full data-chunk hash is the only step here that reports partial progress.
        val pcmSha256 = prov?.pcmSha256
            ?: prevNote?.pcmSha256
            ?: computeDataChunkSha256(readCh, layout, onProgress)
        // pcmBytes also prefers PROV and otherwise falls back to the data chunk size in the
        // layout.
        val pcmBytes = prov?.pcmBytes ?: layout.dataSizeBytes
        val now = System.currentTimeMillis()
        // createdUtcMs is carried over from the previous note, while modifiedUtcMs is always now.
        // Example: a previous revision 3 gives revision 4, and no previous note gives revision 1.
        val note = ProvenanceJson.Note(
            recordingUuid = prov?.recordingUuid,
            note = noteText,
            createdUtcMs = prevNote?.createdUtcMs ?: now,
            modifiedUtcMs = now,
            revision = ((prevNote?.revision ?: 0L) + 1L).toInt(),
            pcmSha256 = pcmSha256,
            pcmBytes = pcmBytes,
        )
        val pnotBytes = ProvenanceJson.writeNote(note).toByteArray(Charsets.UTF_8)
        // Signing happens after the JSON bytes are final, so the signature covers exactly the PNOT
        // payload that is written.
        val signer = KeystoreSigner(context)
        val pnsg = signer.sign(pnotBytes)
        // The certificate chain is embedded as US-ASCII PEM only when the file has no PCRT chunk
        // yet.
        val pcrtPem = if (layout.chunk("PCRT") == null) signer.certificateChainPem().toByteArray(Charsets.US_ASCII) else null
        val noteChunks = NoteChunk.buildNoteChunks(pnotBytes, pnsg, pcrtPem)

        // The old trailer bytes and the new chunks go to NoteChunk.rebuildTrailer, and its output
        // replaces everything after the data chunk.
        commitTrailer(writeCh, trailerStart, NoteChunk.rebuildTrailer(layout, trailerBytes, noteChunks))
        onProgress(1f)
        return OpResult.Success
    }

    private fun computeDataChunkSha256(
        ch: FileChannel, layout: Riff.Layout,
        onProgress: (Float) -> Unit,
    ): String {
        val md = MessageDigest.getInstance("SHA-256")
        val total = layout.dataSizeBytes
        var pos = layout.dataOffset
        var done = 0L
        // Reads the data chunk in 2 MiB slices, so memory use stays bounded however long the
        // recording is.
        val buf = ByteBuffer.allocate(2 * 1024 * 1024)
        while (done < total) {
            buf.clear()
            // Example: 5 MiB of data is read as 2, 2 and 1 MiB slices, and progress reports 0.4,
            // 0.8, then 0.99 because of the cap.
            val want = minOf(buf.capacity().toLong(), total - done).toInt()
            buf.limit(want)
            val n = ch.read(buf, pos)
            // A read that returns nothing ends the loop early, and the digest then covers only the
            // bytes read so far.
            if (n <= 0) break
            buf.flip(); md.update(buf)
            pos += n; done += n
            // Capped below 1, so completion is signalled only by the caller's own onProgress(1f)
            // after the trailer is written.
            onProgress((done.toFloat() / total.toFloat()).coerceIn(0f, 0.99f))
        }
        // The digest is returned as hex text through PcmDigest.toHex.
        return PcmDigest.toHex(md.digest())
    }

    /** Appends pre-built [chunks] to the trailer. */
    fun appendChunks(
        context: Context, uri: Uri, chunks: List<ByteArray>,
        onProgress: (Float) -> Unit,
    ): OpResult = withRwChannels(context, uri, "append failed") { readCh, writeCh ->
        commitAppend(writeCh, slurpTrailer(readCh), chunks)
        // No hashing happens here, so progress jumps straight to 1. The chunks go after the
        // existing trailer bytes, which are kept unchanged.
        onProgress(1f)
        OpResult.Success
    }

    // ── clip manifests ──

    /**
     * Appends a signed clip manifest (PCLP + signature, plus the certificate
     * chain when the file has no PCRT yet); existing trailer bytes are kept.
     */
    fun saveClipManifest(
        context: Context, uri: Uri,
        manifest: ProvenanceJson.ClipManifest,
        onProgress: (Float) -> Unit,
    ): OpResult = withRwChannels(context, uri, "clip manifest save failed") { readCh, writeCh ->
        val region = slurpTrailer(readCh)

        // The manifest is serialized to UTF-8 JSON and those exact bytes are signed. PCLP, its
        // signature and an optional PCRT are then appended after the existing trailer.
        val pclpBytes = ProvenanceJson.writeClip(manifest).toByteArray(Charsets.UTF_8)
        val signer = KeystoreSigner(context)
        val pcsg = signer.sign(pclpBytes)
        // The chain is embedded only when no PCRT chunk is present, following the same rule as
        // notes.
        val pcrtPem = if (region.layout.chunk("PCRT") == null)
            signer.certificateChainPem().toByteArray(Charsets.US_ASCII) else null
        commitAppend(writeCh, region,
            ClipChunk.buildClipChunks(pclpBytes, pcsg, pcrtPem))
        onProgress(1f)
        OpResult.Success
    }

    // ── region tags ──

    /**
     * Appends one signed region tag (PTAG + signature, plus PCRT when
     * missing). The tag's PCM hash comes from PROV, the note or an existing
     * tag when present, else from the data chunk.
     */
    fun saveTag(
        context: Context, uri: Uri,
        stream: String, t0Sample: Long, t1Sample: Long, sampleRate: Int,
        bandLoHz: Float?, bandHiHz: Float?, text: String,
        onProgress: (Float) -> Unit,
    ): OpResult = withRwChannels(context, uri, "tag save failed") { readCh, writeCh ->
        val region = slurpTrailer(readCh)

        val layout = region.layout
        val prov = layout.chunk("PROV")?.let {
            ProvenanceJson.extract(String(readBytes(readCh, it.payloadOffset, it.payloadSize.toInt()), Charsets.UTF_8))
        }
        val prevNote = layout.chunk("PNOT")?.let {
            ProvenanceJson.extractNote(String(readBytes(readCh, it.payloadOffset, it.payloadSize.toInt()), Charsets.UTF_8))
        }
        val prevTag = layout.chunk("PTAG")?.let {
            ProvenanceJson.extractTag(String(readBytes(readCh, it.payloadOffset, it.payloadSize.toInt()), Charsets.UTF_8))
        }
        // Uses the same fallback chain as notes, extended by an existing tag's hash. The data
        // chunk is hashed only when none of them carries one.
        val pcmSha256 = prov?.pcmSha256
            ?: prevNote?.pcmSha256
            ?: prevTag?.pcmSha256
            ?: computeDataChunkSha256(readCh, layout, onProgress)

        // Each tag receives a fresh random UUID, which deleteTag later matches on. Band limits are
        // widened to Double and stay null when they are not given.
        val tag = ProvenanceJson.Tag(
            tagUuid = UUID.randomUUID().toString(),
            stream = stream,
            t0Sample = t0Sample,
            t1Sample = t1Sample,
            sampleRate = sampleRate,
            bandLoHz = bandLoHz?.toDouble(),
            bandHiHz = bandHiHz?.toDouble(),
            text = text,
            createdUtcMs = System.currentTimeMillis(),
            pcmSha256 = pcmSha256,
        )
        val ptagBytes = ProvenanceJson.writeTag(tag).toByteArray(Charsets.UTF_8)
        val signer = KeystoreSigner(context)
        val ptsgDer = signer.sign(ptagBytes)
        val pcrtPem = if (layout.chunk("PCRT") == null)
            signer.certificateChainPem().toByteArray(Charsets.US_ASCII) else null
        // Tags are appended through commitAppend, never replaced, so each save adds another signed
        // tag after the existing trailer.
        commitAppend(writeCh, region,
            TagChunk.buildTagChunks(ptagBytes, ptsgDer, pcrtPem))
        onProgress(1f)
        OpResult.Success
    }

    /** Removes the tag whose uuid is [tagUuid]; fails when no such tag exists. */
    fun deleteTag(context: Context, uri: Uri, tagUuid: String): OpResult =
        withRwChannels(context, uri, "tag delete failed") { readCh, writeCh ->
            val region = slurpTrailer(readCh)
            // found is set inside the predicate, so it becomes true only if some tag payload's
            // uuid equals tagUuid. When nothing matches, the file is not written.
            var found = false
            val newTrailer = TagChunk.rebuildTrailerWithoutTag(region.layout, region.bytes) { payload ->
                val match = ProvenanceJson.extractTag(payload).tagUuid == tagUuid
                if (match) found = true
                match
            }
            // return@withRwChannels leaves the lambda with the failure, before commitTrailer runs.
            if (!found) return@withRwChannels OpResult.Failure("tag not found")
            commitTrailer(writeCh, region.trailerStart, newTrailer)
            OpResult.Success
        }

    private fun commitAppend(
        writeCh: FileChannel, region: TrailerRegion, addition: List<ByteArray>,
    ) {
        // The new trailer is the old trailer bytes followed by each addition in list order. The
        // buffer is presized to the exact total.
        val combined = ByteArrayOutputStream(region.bytes.size + addition.sumOf { it.size })
        combined.write(region.bytes)
        addition.forEach { combined.write(it) }
        commitTrailer(writeCh, region.trailerStart, combined.toByteArray())
    }

    /** Truncates at [trailerStart], writes [newTrailer] there and fixes the RIFF size. */
    private fun commitTrailer(
        writeCh: FileChannel, trailerStart: Long, newTrailer: ByteArray,
    ) {
        // Truncating first removes any old trailer bytes the new one would not overwrite, so the
        // file ends up exactly trailerStart plus newTrailer.size bytes long.
        writeCh.truncate(trailerStart)
        var pos = trailerStart
        val buf = ByteBuffer.wrap(newTrailer)
        // A positional write may be partial, so the loop advances by each returned count until the
        // buffer is drained.
        while (buf.hasRemaining()) pos += writeCh.write(buf, pos)

        val fileSize = trailerStart + newTrailer.size
        // Uses the same rule as the redacted copy: file length minus 8, capped at Int max, written
        // little-endian at offset 4.
        val riffSize = (fileSize - 8).coerceAtMost(0x7FFFFFFFL).toInt()
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).apply { putInt(riffSize); flip() }
            .also { writeCh.write(it, 4L) }
        // Forces content and metadata to storage before the caller reports success.
        writeCh.force(true)
    }

    /**
     * [uri] described as a clip parent: its display name plus the PROV
     * identity fields when present; null when the file can't be read.
     */
    fun clipParentIdentity(context: Context, uri: Uri): ProvenanceJson.ClipParent? {
        val resolver = context.contentResolver
        // A missing display name returns null before the file is opened.
        val fileName = queryDisplayName(resolver, uri) ?: return null
        return runCatching {
            resolver.openFileDescriptor(uri, "r")!!.use { pfd ->
                FileInputStream(pfd.fileDescriptor).channel.use { ch ->
                    val prov = Riff.parse(ch.size()) { pos, len -> readAt(ch, pos, len) }.chunk("PROV")
                    if (prov == null) {
                        // Without PROV the parent is identified only by its file name.
                        ProvenanceJson.ClipParent(fileName, null, null, null, null)
                    } else {
                        // The raw PROV bytes are kept, because both the extraction and the payload
                        // hash below use them.
                        val bytes = readBytes(ch, prov.payloadOffset, prov.payloadSize.toInt())
                        val extracted = ProvenanceJson.extract(String(bytes, Charsets.UTF_8))
                        // The fourth value is the SHA-256 of the raw PROV payload bytes, which is
                        // separate from the PCM hash recorded inside that payload. segmentIndex is
                        // narrowed to Int.
                        ProvenanceJson.ClipParent(
                            fileName,
                            extracted.recordingUuid,
                            extracted.segmentIndex?.toInt(),
                            PcmDigest.sha256Hex(bytes),
                            extracted.pcmSha256,
                        )
                    }
                }
            }
        }.getOrNull()
    }

    /** The parent recording named in [uri]'s PCLP manifest (WAV or FLAC), or null. */
    fun resolveClipParentUri(context: Context, uri: Uri): Uri? {
        val resolver = context.contentResolver
        val parentName = runCatching {
            resolver.openFileDescriptor(uri, "r")!!.use { pfd ->
                FileInputStream(pfd.fileDescriptor).channel.use { ch ->
                    val bytes = if (FlacMeta.isFlac(readBytes(ch, 0L, 4))) {
                        FlacMeta.parse(ch.size()) { pos, len -> readAt(ch, pos, len) }.chunk("PCLP")
                            ?.let { readBytes(ch, it.payloadOffset, it.payloadSize.toInt()) }
                    } else {
                        Riff.parse(ch.size()) { pos, len -> readAt(ch, pos, len) }.chunk("PCLP")
                            ?.let { readBytes(ch, it.payloadOffset, it.payloadSize.toInt()) }
                    }
                    // Only the parent's file name is taken from the manifest. No PCLP, or any
                    // thrown step, returns null.
                    bytes?.let { ProvenanceJson.extractClip(String(it, Charsets.UTF_8)).parentFileName }
                }
            }
        }.getOrNull() ?: return null
        // The parent is found by exact display name inside Music/M500/ only.
        return queryUriForDisplayName(context, parentName)
    }

    private fun copyRanges(
        src: FileChannel,
        dst: FileChannel,
        keep: List<LongArray>,
        total: Long,
        onProgress: (Float) -> Unit,
    ) {
        // One 4 MiB buffer is reused for every range. Reads are positional on src, while writes
        // advance dst's own position, so the kept ranges land back to back.
        val buf = ByteBuffer.allocate(4 * 1024 * 1024)
        var written = 0L
        for (range in keep) {
            var pos = range[0]
            val end = range[1]
            while (pos < end) {
                buf.clear()
                val want = minOf(buf.capacity().toLong(), end - pos).toInt()
                buf.limit(want)
                val n = src.read(buf, pos)
                // A read returning zero or less ends only the current range, and copying continues
                // with the next one.
                if (n <= 0) break
                buf.flip()
                // Drains partial writes before the buffer is refilled.
                while (buf.hasRemaining()) dst.write(buf)
                pos += n
                written += n
                // Skipped when total is 0 to avoid dividing by zero, and capped at 0.99.
                if (total > 0) onProgress((written.toFloat() / total).coerceIn(0f, 0.99f))
            }
        }
    }

    /** Reads up to [len] bytes at [pos] (fewer at EOF), returned flipped for reading. */
    private fun readAt(ch: FileChannel, pos: Long, len: Int): ByteBuffer {
        // Loops because one positional read can return fewer bytes than requested. It stops at end
        // of file (-1), leaving the buffer short.
        val buf = ByteBuffer.allocate(len)
        var p = pos
        while (buf.hasRemaining()) {
            val n = ch.read(buf, p)
            if (n < 0) break
            p += n
        }
        // flip sets the limit to the number of bytes actually read, so remaining() tells the
        // caller how many arrived.
        buf.flip()
        return buf
    }

    /**
     * Copies exactly what readAt obtained, so the array can be shorter than len near the end of
     * the file.
     */
    private fun readBytes(ch: FileChannel, pos: Long, len: Int): ByteArray {
        val buf = readAt(ch, pos, len)
        val arr = ByteArray(buf.remaining())
        buf.get(arr)
        return arr
    }

    /**
     * Result of every mutation. NeedsConsent carries an IntentSender for the UI to launch before
     * retrying the same operation.
     */
    sealed class OpResult {
        data object Success : OpResult()
        data class Failure(val message: String) : OpResult()
        data class NeedsConsent(val intentSender: IntentSender) : OpResult()
    }

    /**
     * index is the row in the input list, siblingIndex is that row's mic or null, and isMicOrphan
     * marks a mic row with no main.
     */
    data class PairSlot(val index: Int, val siblingIndex: Int?, val isMicOrphan: Boolean)

    /**
     * Main and mic display names for a pair rename; usName is the main file's name.
     */
    data class PairTargets(val usName: String, val micName: String)
}

/*
 * Runs long recording operations (provenance verification, redaction, location-proof export and
 * note saving) on named worker threads and reports the results on the UI thread. Most entry points
 * first show a non-cancelable dialog with a 0–100 horizontal bar and then start the thread.
 * Progress callbacks are posted back with runOnUiThread. When the work ends, the dialog is
 * dismissed, nothing more happens if the activity is finishing, and the outcome becomes a toast, a
 * result dialog or a share. Note editing has three steps: read the current note, open the editor,
 * then save. A save that needs consent stores a retry in NoteConsentBridge.pending.
 */
/** Run the provenance verifier off the UI thread and show the result dialog. */
fun showVerifyDialog(activity: Activity, uri: Uri, companionUri: Uri? = null) {
    // Density converts dp to pixels; at density 2.0 the 16 dp padding becomes 32 px.
    val dp = activity.resources.displayMetrics.density
    val pad = (16 * dp).toInt()

    // The bar is determinate with range 0..100, so the verifier's fractional progress is scaled
    // into whole percents below.
    val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        .apply { isIndeterminate = false; max = 100 }
    val msg = TextView(activity).apply {
        typeface = Typeface.MONOSPACE
        setTextColor(0xFF888888.toInt())
        text = activity.getString(R.string.verify_running)
    }
    val body = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, pad, pad, pad)
        addView(msg)
        addView(bar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = (12 * dp).toInt() })
    }
    // setCancelable(false) keeps the dialog up until the worker dismisses it, so a running
    // verification can't be backed out of.
    val dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.verify_running)
        .setView(body)
        .setCancelable(false)
        .create()
    dialog.show()

    // The thread must not touch views directly; every bar update and the final result are posted
    // through runOnUiThread.
    Thread({
        // If resolving the clip parent throws, the parent becomes null and verification still runs
        // without it.
        val clipParent = runCatching {
            RecordingsRepository.resolveClipParentUri(activity, uri)
        }.getOrNull()
        // Any exception from verify becomes a null result, which showVerifyResult reports as a
        // read failure.
        val result = runCatching {
            ProvenanceVerifier.verify(
                activity.contentResolver,
                uri,
                { progress -> activity.runOnUiThread {
                    // The fraction becomes a clamped percent: 0.347 gives 34, and an out-of-range
                    // 1.02 gives 102, pinned to 100.
                    bar.progress = (progress * 100).toInt().coerceIn(0, 100)
                }},
                companionUri,
                clipParent,
            )
        }.getOrNull()
        activity.runOnUiThread {
            // The dismiss is wrapped in runCatching because the dialog's window may already be
            // gone if the activity was torn down while the thread ran.
            runCatching { dialog.dismiss() }
            // No result dialog is shown on a finishing activity, but the background work has still
            // completed.
            if (!activity.isFinishing) showVerifyResult(activity, result)
        }
    }, "m500-verify").start()
}

/**
 * Maps the outcome to a dialog: null means a read failure, noProvenance gives a single message,
 * and otherwise the verdict headline is followed by one block per check.
 */
private fun showVerifyResult(activity: Activity, result: VerifyResult?) {
    // The null test comes first so the later branches can dereference result, and noProvenance is
    // checked before ok.
    val resId = when {
        result == null -> R.string.lib_read_failed
        result.noProvenance -> R.string.no_provenance
        result.ok -> R.string.verify_ok
        else -> R.string.verify_bad
    }
    val body = when {
        result == null -> activity.getString(R.string.lib_read_failed)
        result.noProvenance -> activity.getString(R.string.no_provenance)
        else -> buildString {
            append(activity.getString(resId))
            append("\n\n")
            // Each check becomes "✓ name" or "✗ name". A non-empty detail goes on its own line
            // indented four spaces, and an empty detail adds no line.
            for (c in result.checks) {
                append(if (c.passed) "✓ " else "✗ ")
                append(c.name)
                if (c.detail.isNotEmpty()) { append("\n    "); append(c.detail) }
                append('\n')
            }
        }
    }
    AlertDialog.Builder(activity)
        .setTitle(R.string.verify_result)
        .setMessage(body)
        .setPositiveButton(R.string.action_ok, null)
        .show()
}

/**
 * Redact→share with the redaction running off the UI thread behind a
 * progress dialog.
 */
fun showRedactShareDialog(activity: Activity, uri: Uri, displayName: String) {
    val dp = activity.resources.displayMetrics.density
    val pad = (16 * dp).toInt()
    val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        .apply { isIndeterminate = false; max = 100 }
    val msg = TextView(activity).apply {
        typeface = Typeface.MONOSPACE
        setTextColor(0xFF888888.toInt())
        text = activity.getString(R.string.redact_running)
    }
    val body = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, pad, pad, pad)
        addView(msg)
        addView(bar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = (12 * dp).toInt() })
    }
    val dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.redact_running)
        .setView(body)
        .setCancelable(false)
        .create()
    dialog.show()

    Thread({
        // prepareRedactedCopy reports problems as a Failure outcome rather than being wrapped in
        // runCatching here.
        val outcome = RecordingsRepository.prepareRedactedCopy(
            activity, uri, displayName, onProgress = { p ->
                activity.runOnUiThread { bar.progress = (p * 100).toInt().coerceIn(0, 100) }
            },
        )
        activity.runOnUiThread {
            runCatching { dialog.dismiss() }
            // This return leaves only the posted lambda, so nothing is shared or toasted once the
            // activity is finishing.
            if (activity.isFinishing) return@runOnUiThread
            when (outcome) {
                is RedactOutcome.Redacted ->
                    RecordingsRepository.share(activity, outcome.uri, outcome.displayName)
                is RedactOutcome.NothingToRedact -> {
                    // Nothing to strip: share the clip as-is, and say so.
                    toastCenter(activity, activity.getString(R.string.nothing_to_redact))
                    // The original uri and name are shared unchanged, because no redacted copy
                    // exists.
                    RecordingsRepository.share(activity, uri, displayName)
                }
                is RedactOutcome.PlaintextV02 ->
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.verify_result)
                        .setMessage(R.string.redact_v02)
                        .setPositiveButton(R.string.action_ok, null)
                        .show()
                is RedactOutcome.Failure ->
                    toastCenter(activity, activity.getString(R.string.redact_failed, outcome.message))
            }
        }
    }, "m500-redact").start()
}

/**
 * Redact both clips of a matched mic+us pair and share them together
 * in one share sheet.
 */
fun showRedactShareBoth(activity: Activity, us: Recording, mic: Recording) {
    val dp = activity.resources.displayMetrics.density
    val pad = (16 * dp).toInt()
    val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        .apply { isIndeterminate = false; max = 100 }
    val msg = TextView(activity).apply {
        typeface = Typeface.MONOSPACE
        setTextColor(0xFF888888.toInt())
        text = activity.getString(R.string.redact_running)
    }
    val body = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, pad, pad, pad)
        addView(msg)
        addView(bar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = (12 * dp).toInt() })
    }
    val dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.redact_running)
        .setView(body)
        .setCancelable(false)
        .create()
    dialog.show()

    Thread({
        // Sequential, each half of the bar: us 0–50%, mic 50–100%.
        fun one(rec: Recording, base: Float) =
            RecordingsRepository.prepareRedactedCopy(
                activity, rec.uri, rec.displayName, onProgress = { p ->
                    activity.runOnUiThread {
                        // Each clip fills half the bar: with mic at base 0.5 and p = 0.4, progress
                        // is (0.5 + 0.2) × 100 = 70.
                        bar.progress = ((base + p / 2f) * 100).toInt().coerceIn(0, 100)
                    }
                },
            )
        // The us clip is finished before mic starts, and mic is processed even if us failed,
        // because both outcomes are examined together afterwards.
        val usOut = one(us, 0f)
        val micOut = one(mic, 0.5f)
        activity.runOnUiThread {
            runCatching { dialog.dismiss() }
            if (activity.isFinishing) return@runOnUiThread
            val outs = listOf(usOut to us, micOut to mic)
            // The first failure in list order wins, so when both fail only the us message is
            // shown.
            val failure = outs.firstOrNull { it.first is RedactOutcome.Failure }
                ?.first as? RedactOutcome.Failure
            // Precedence: any failure stops everything, then any PlaintextV02 blocks the share,
            // and only then are both clips shared.
            if (failure != null) {
                toastCenter(activity, activity.getString(R.string.redact_failed, failure.message))
            } else if (outs.any { it.first is RedactOutcome.PlaintextV02 }) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.verify_result)
                    .setMessage(R.string.redact_v02)
                    .setPositiveButton(R.string.action_ok, null)
                    .show()
            } else {
                // Redacted copies where produced, the original otherwise;
                // both go out in one multi-share.
                val uris = outs.map { (out, rec) ->
                    (out as? RedactOutcome.Redacted)?.uri ?: rec.uri
                }
                // The multi-share is labelled with the us clip's display name.
                RecordingsRepository.shareMultiple(activity, uris, us.displayName)
            }
        }
    }, "m500-redact-both").start()
}

/**
 * Export the location proof of a clip off the UI thread and share it
 * as a JSON file.
 */
fun exportLocationProofAndShare(activity: Activity, uri: Uri, displayName: String) {
    // There is no progress dialog here. An exception from the export becomes null and takes the
    // failure-toast branch.
    Thread({
        val out = runCatching {
            RecordingsRepository.exportLocationProof(activity, uri, displayName)
        }.getOrNull()
        activity.runOnUiThread {
            if (activity.isFinishing) return@runOnUiThread
            if (out != null) {
                toastCenter(activity, activity.getString(R.string.proof_exported))
                // The extension is stripped case-insensitively: "take1.WAV" becomes
                // "take1.location-proof.json", while "take1.mp3" keeps its full name and becomes
                // "take1.mp3.location-proof.json".
                val base = if (displayName.endsWith(".wav", ignoreCase = true))
                    displayName.dropLast(4) else displayName
                RecordingsRepository.share(
                    activity, out, "$base.location-proof.json", "application/json",
                )
            } else {
                toastCenter(activity, activity.getString(R.string.proof_failed))
            }
        }
    }, "m500-proof").start()
}

/** Screen-centered short toast. */
private fun toastCenter(activity: Activity, message: String) {
    // Gravity CENTER with zero offsets places the short toast in the middle of the screen.
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).apply {
        setGravity(Gravity.CENTER, 0, 0)
    }.show()
}

/**
 * Attach / replace / remove a recording's note. The current note is read
 * on a background thread; the editor then opens on the UI thread. Save and
 * delete run behind a progress dialog.
 */
fun showNoteEditDialog(
    activity: Activity,
    uri: Uri,
    displayName: String,
    onSaved: () -> Unit,
) {
    // Reading runs off the UI thread. A failed probe or a missing note both give an empty string,
    // so the editor then opens blank.
    Thread({
        val current = runCatching {
            ProvenanceVerifier.probe(activity.contentResolver, uri)
        }.getOrNull()?.noteText ?: ""
        activity.runOnUiThread {
            // The editor is built only on a live activity, and onSaved is passed through to the
            // eventual save.
            if (!activity.isFinishing) buildNoteDialog(activity, uri, displayName, current, onSaved)
        }
    }, "m500-note-read").start()
}

private fun buildNoteDialog(
    activity: Activity, uri: Uri, displayName: String, current: String, onSaved: () -> Unit,
) {
    val dp = activity.resources.displayMetrics.density
    val pad = (18 * dp).toInt()
    // The existing note is preloaded, and setSelection at text.length puts the cursor after it.
    val input = EditText(activity).apply {
        setText(current)
        // Multi-line text with sentence capitalisation; wraps by width.
        inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        // Turning off horizontal scrolling makes long lines wrap, and the box grows from 3 to 8
        // lines before it scrolls.
        setHorizontallyScrolling(false)
        gravity = Gravity.TOP or Gravity.START
        minLines = 3
        maxLines = 8
        hint = activity.getString(R.string.note_hint)
        typeface = Typeface.MONOSPACE
        setTextColor(0xFFEEEEEE.toInt())
        setHintTextColor(0xFF888888.toInt())
        setSelection(text.length)
    }
    val wrap = LinearLayout(activity).apply {
        setPadding(pad, pad / 2, pad, 0)
        addView(input)
    }
    val builder = AlertDialog.Builder(activity)
        .setTitle(R.string.note_edit)
        .setView(wrap)
        .setPositiveButton(R.string.note_save) { _, _ ->
            runSaveNote(activity, uri, displayName, input.text.toString(), onSaved)
        }
        .setNegativeButton(R.string.action_cancel, null)
    // Delete is offered only when a non-blank note exists. It saves empty text, which runSaveNote
    // reports as a deletion.
    if (current.isNotBlank()) {
        builder.setNeutralButton(R.string.note_delete) { _, _ ->
            runSaveNote(activity, uri, displayName, "", onSaved)
        }
    }
    builder.show()
}

/**
 * The shared save path for both Save and Delete. It may call itself again later through the
 * consent retry stored below.
 */
private fun runSaveNote(
    activity: Activity, uri: Uri, displayName: String, text: String, onSaved: () -> Unit,
) {
    val dp = activity.resources.displayMetrics.density
    val pad = (16 * dp).toInt()
    val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        .apply { isIndeterminate = false; max = 100 }
    val msg = TextView(activity).apply {
        typeface = Typeface.MONOSPACE
        setTextColor(0xFF888888.toInt())
        setText(R.string.note_saving)
    }
    val body = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, pad, pad, pad)
        addView(msg)
        addView(bar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = (12 * dp).toInt() })
    }
    val dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.note_saving)
        .setView(body)
        .setCancelable(false)
        .create()
    dialog.show()

    Thread({
        // When saveNote needs user consent, the pending action re-enters
        // runSaveNote once the consent sheet returns.
        val result = RecordingsRepository.saveNote(activity, uri, text) { p ->
            activity.runOnUiThread { bar.progress = (p * 100).toInt().coerceIn(0, 100) }
        }
        activity.runOnUiThread {
            runCatching { dialog.dismiss() }
            if (activity.isFinishing) return@runOnUiThread
            when (result) {
                is OpResult.Success -> {
                    // This runs before onSaved, so whatever onSaved triggers sees the uri's probe
                    // state already invalidated.
                    RecordingsRepository.invalidateProbe(uri)
                    // A blank text, including whitespace only, is reported as a deletion rather
                    // than a save.
                    toastCenter(activity, activity.getString(
                        if (text.isBlank()) R.string.note_deleted else R.string.note_saved,
                    ))
                    onSaved()
                }
                is OpResult.NeedsConsent -> {
                    // The retry repeats the same save with the same text and callback. It is
                    // stored before the consent sheet launches, so it is in place when the result
                    // returns.
                    NoteConsentBridge.pending = {
                        runSaveNote(activity, uri, displayName, text, onSaved)
                    }
                    runCatching {
                        // Request code 7 identifies the note-save consent result.
                        activity.startIntentSenderForResult(
                            result.intentSender, 7, null, 0, 0, 0,
                        )
                    }.onFailure {
                        // If the sheet can't be launched, the stored retry is cleared so no stale
                        // save can fire later.
                        NoteConsentBridge.pending = null
                        toastCenter(activity, activity.getString(R.string.note_save_failed))
                    }
                }
                is OpResult.Failure ->
                    toastCenter(activity, activity.getString(R.string.note_save_failed) + ": " + result.message)
            }
        }
    }, "m500-note-save").start()
}
