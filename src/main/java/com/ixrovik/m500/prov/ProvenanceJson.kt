/*
 * Builds JSON text by hand for provenance records: the recording manifest, the private location
 * record, notes, clips and tags. Each writer fills one JObj builder, adds fields in a fixed order
 * and closes it with end(). Nested objects and arrays are rendered to strings first and then
 * spliced in through raw. Reading goes the other way: strField and numField look up flat values in
 * the raw text. For clips, flatSection first cuts out one sub-object, so that keys repeated across
 * sections resolve within the right section.
 */
package com.ixrovik.m500.prov

import java.util.Locale

object ProvenanceJson {

    /**
     * Each writer stamps one of these into its "schema" field; the recording manifest uses SCHEMA.
     */
    const val CLIP_SCHEMA = "com.ixrovik.m500.clip/1"
    const val NOTE_SCHEMA = "com.ixrovik.m500.note/1"
    const val SCHEMA = "com.ixrovik.m500.provenance/1"
    const val TAG_SCHEMA = "com.ixrovik.m500.tag/1"

    /** Render the public manifest (no private location data) as a JSON object string. */
    fun write(m: Manifest): String {
        // Keys are emitted in call order. The location and gnss sections are always present, while
        // micSource, companionAudio and usSegments may be left out entirely.
        val o = JObj()
        o.str("schema", SCHEMA)
        o.str("recordingUuid", m.recordingUuid)
        o.str("role", m.role)
        o.num("segmentIndex", m.segmentIndex)
        o.strN("prevSegmentSha256", m.prevSegmentSha256)
        o.strN("prevRecordingSha256", m.prevRecordingSha256)
        o.num("monotonicCounter", m.monotonicCounter)
        // raw inserts an already-rendered fragment as the value, so each helper's output must
        // itself be complete JSON.
        o.raw("app", appJson(m.app))
        o.raw("device", deviceJson(m.device))
        o.raw("audio", audioJson(m.audio))
        // A null micSource drops the key altogether rather than writing an explicit null.
        m.micSource?.let { o.raw("micSource", micSourceJson(it)) }
        o.raw("time", timeJson(m.time))
        o.raw("location", locationJson(m.location))
        o.raw("gnss", gnssJson(m.gnss))
        m.companionAudio?.let { o.raw("companionAudio", companionJson(it)) }
        // An empty segment list omits the key instead of writing [], so readers must treat a
        // missing usSegments as no segments.
        if (m.usSegments.isNotEmpty()) o.raw("usSegments", arr(m.usSegments) { usSegmentJson(it) })
        o.raw("signing", signingJson(m.signing))
        return o.end()
    }

    /** Render the private location record (PLOC). */
    fun writePloc(p: PrivateLocation): String {
        val o = JObj()
        o.str("salt", p.salt)
        o.raw("fixes", arr(p.fixes) { fixJson(it) })
        // Unlike the optional manifest sections, a missing lastKnown is written as a literal JSON
        // null, so the key is always present.
        o.raw("lastKnown", p.lastKnown?.let { fixJson(it) } ?: "null")
        o.numN("cellTimeUtcMs", p.cellTimeUtcMs)
        return o.end()
    }

    // ---- Note ------------------------------------------------------------------------

    /** Render a text note (plain JSON object). */
    fun writeNote(n: Note): String {
        val o = JObj()
        o.str("schema", NOTE_SCHEMA)
        // A note may exist without a recording, so recordingUuid goes through strN and may be
        // null.
        o.strN("recordingUuid", n.recordingUuid)
        o.str("note", n.note)
        o.num("createdUtcMs", n.createdUtcMs)
        o.num("modifiedUtcMs", n.modifiedUtcMs)
        o.num("revision", n.revision)
        o.str("pcmSha256", n.pcmSha256)
        o.num("pcmBytes", n.pcmBytes)
        return o.end()
    }

    /** Extract the flat fields from a note JSON. */
    fun extractNote(json: String): NoteExtract = NoteExtract(
        note = strField(json, "note"),
        recordingUuid = strField(json, "recordingUuid"),
        createdUtcMs = numField(json, "createdUtcMs")?.toLong(),
        modifiedUtcMs = numField(json, "modifiedUtcMs")?.toLong(),
        revision = numField(json, "revision")?.toLong(),
        pcmSha256 = strField(json, "pcmSha256"),
        pcmBytes = numField(json, "pcmBytes")?.toLong(),
    )

    /** Render a clip's signed adjunct manifest. */
    fun writeClip(c: ClipManifest): String {
        val o = JObj()
        o.str("schema", CLIP_SCHEMA)
        // extractClip depends on clip, parent and recipe staying keys whose values are objects,
        // because it slices each one out by its key.
        o.raw("clip", clipAudioJson(c.clip))
        o.raw("parent", clipParentJson(c.parent))
        o.raw("recipe", clipRecipeJson(c.recipe))
        o.num("createdUtcMs", c.createdUtcMs)
        o.raw("signing", signingJson(c.signing))
        return o.end()
    }

    private fun clipAudioJson(a: ClipAudio): String {
        val o = JObj()
        o.num("sampleRate", a.sampleRate); o.num("channels", a.channels)
        o.num("pcmBytes", a.pcmBytes); o.str("pcmSha256", a.pcmSha256)
        return o.end()
    }

    private fun clipParentJson(p: ClipParent): String {
        val o = JObj()
        o.str("fileName", p.fileName); o.strN("recordingUuid", p.recordingUuid)
        // The Int? index is widened to Long to match numN; null stays null.
        o.numN("segmentIndex", p.segmentIndex?.toLong())
        o.strN("provSha256", p.provSha256); o.strN("pcmSha256", p.pcmSha256)
        return o.end()
    }

    private fun clipRecipeJson(r: ClipRecipe): String {
        val o = JObj()
        o.str("type", r.type)
        o.num("selUsStart", r.selUsStart); o.num("selUsEnd", r.selUsEnd)
        o.num("selSrcStart", r.selSrcStart); o.num("selSrcEnd", r.selSrcEnd)
        o.str("srcStream", r.srcStream); o.num("divisor", r.divisor); o.str("mode", r.mode)
        // The pattern argument sets how many decimals each value carries: one for frequencies in
        // Hz, two for gain in dB and three for the mic frame offset.
        o.dbl("heterodyneHz", r.heterodyneHz, "%.1f"); o.dbl("gainDb", r.gainDb, "%.2f")
        o.bool("normalize", r.normalize)
        o.dblN("bandUsLoHz", r.bandUsLoHz, "%.1f"); o.dblN("bandUsHiHz", r.bandUsHiHz, "%.1f")
        o.dblN("bandMicLoHz", r.bandMicLoHz, "%.1f"); o.dblN("bandMicHiHz", r.bandMicHiHz, "%.1f")
        o.dbl("micOffsetFrames", r.micOffsetFrames, "%.3f")
        o.num("outputRate", r.outputRate); o.num("outputChannels", r.outputChannels)
        return o.end()
    }

    /** Extract the flat fields of a clip from its signed adjunct JSON. */
    fun extractClip(json: String): ClipExtract {
        // Both clip and parent carry a pcmSha256 key. Searching inside each slice keeps the two
        // values apart, where a lookup on the whole text could not.
        val clip = flatSection(json, "clip")
        val parent = flatSection(json, "parent")
        val recipe = flatSection(json, "recipe")
        // The arguments are positional, so their order must match ClipExtract's constructor. A
        // missing section makes all of its fields null, and createdUtcMs is read from the whole
        // text because it sits at the top level.
        return ClipExtract(
            clip?.let { numField(it, "sampleRate")?.toInt() },
            clip?.let { numField(it, "channels")?.toInt() },
            clip?.let { numField(it, "pcmBytes")?.toLong() },
            clip?.let { strField(it, "pcmSha256") },
            parent?.let { strField(it, "fileName") },
            parent?.let { strField(it, "recordingUuid") },
            parent?.let { numField(it, "segmentIndex")?.toInt() },
            parent?.let { strField(it, "provSha256") },
            parent?.let { strField(it, "pcmSha256") },
            recipe?.let { strField(it, "type") },
            numField(json, "createdUtcMs")?.toLong(),
        )
    }

    /**
     * Slice the named top-level object out of [json] (brace/quote-aware, so strings containing
     * `{`/`}` don't confuse the scan). Null if the section or its closing brace is absent.
     */
    private fun flatSection(json: String, key: String): String? {
        // The key is matched with its quotes, so "clip" inside the schema value
        // com.ixrovik.m500.clip/1 is not a match. The first quoted occurrence wins, even one
        // that appears as a value.
        val k = json.indexOf("\"$key\""); if (k < 0) return null
        // The first brace after the key is taken as the start of its object value; a key whose
        // value is not an object would pick up a later object instead.
        val open = json.indexOf('{', k); if (open < 0) return null
        // depth counts open braces. The slice ends when the brace that matches the opening one
        // brings depth back to zero.
        var depth = 0; var i = open; var inStr = false
        while (i < json.length) {
            val c = json[i]
            // Inside a string, a backslash skips the next character, so an escaped quote does not
            // end the string. For {"a":"x}"}, the } inside quotes is ignored and the slice runs to
            // the final brace.
            if (inStr) { if (c == '\\') i++ else if (c == '"') inStr = false }
            else when (c) {
                '"' -> inStr = true
                '{' -> depth++
                '}' -> { depth--; if (depth == 0) return json.substring(open, i + 1) }
            }
            // This step also moves past the character that a backslash escaped.
            i++
        }
        // Reaching the end of the text while depth is still above zero means the object was never
        // closed, so nothing is returned.
        return null
    }

    // ---- Tag -------------------------------------------------------------------------

    /** Render an annotation tag (plain JSON object). */
    fun writeTag(t: Tag): String {
        val o = JObj()
        o.str("schema", TAG_SCHEMA); o.str("tagUuid", t.tagUuid); o.str("stream", t.stream)
        o.num("t0Sample", t.t0Sample); o.num("t1Sample", t.t1Sample)
        o.num("sampleRate", t.sampleRate)
        // The frequency band is optional on a tag; a null bound goes through dblN.
        o.dblN("bandLoHz", t.bandLoHz, "%.1f"); o.dblN("bandHiHz", t.bandHiHz, "%.1f")
        o.str("text", t.text); o.num("createdUtcMs", t.createdUtcMs); o.str("pcmSha256", t.pcmSha256)
        return o.end()
    }

    /** Extract the flat fields from a tag JSON. */
    fun extractTag(json: String): TagExtract = TagExtract(
        tagUuid = strField(json, "tagUuid"),
        stream = strField(json, "stream"),
        t0Sample = numField(json, "t0Sample")?.toLong(),
        t1Sample = numField(json, "t1Sample")?.toLong(),
        sampleRate = numField(json, "sampleRate")?.toInt(),
        bandLoHz = numField(json, "bandLoHz"),
        bandHiHz = numField(json, "bandHiHz"),
        text = strField(json, "text"),
        createdUtcMs = numField(json, "createdUtcMs")?.toLong(),
        pcmSha256 = strField(json, "pcmSha256"),
    )

    /** Extract the flat identity, audio, time, location, GNSS and signing fields of a manifest. */
    fun extract(json: String): Extracted {
        val audio = flatSection(json, "audio")
        val time = flatSection(json, "time")
        val location = flatSection(json, "location")
        val log = flatSection(json, "gnss")?.let { flatSection(it, "log") }
        val signing = flatSection(json, "signing")
        // Top-level keys are read from the text before the first section, since sections repeat them.
        val head = json.substring(0, json.indexOf("\"app\"").takeIf { it >= 0 } ?: json.length)
        return Extracted(
            recordingUuid = strField(head, "recordingUuid"),
            role = strField(head, "role"),
            pcmSha256 = audio?.let { strField(it, "pcmSha256") },
            startWallClockUtcMs = time?.let { numField(it, "startWallClockUtcMs")?.toLong() },
            pcmBytes = audio?.let { numField(it, "pcmBytes")?.toLong() },
            gnssUncompressedSha256 = log?.let { strField(it, "uncompressedSha256") },
            locationStatus = location?.let { strField(it, "status") },
            firstFixLat = location?.let { numField(it, "lat") },
            firstFixLon = location?.let { numField(it, "lon") },
            commitment = location?.let { strField(it, "commitment") },
            segmentIndex = numField(head, "segmentIndex")?.toLong(),
            monotonicCounter = numField(head, "monotonicCounter")?.toLong(),
            prevSegmentSha256 = strField(head, "prevSegmentSha256"),
            publicKeySha256 = signing?.let { strField(it, "publicKeySha256") },
            attested = signing?.let { boolField(it, "attested") },
            stallEvents = audio?.let { numField(it, "stallEvents")?.toInt() },
        )
    }

    /** Extract the first fix (or the last known position) from a private location record. */
    fun extractPloc(json: String): PlocExtract {
        val fix = items(json, "fixes").firstOrNull() ?: flatSection(json, "lastKnown")
        return PlocExtract(fix?.let { numField(it, "lat") }, fix?.let { numField(it, "lon") })
    }

    /** The companionAudio entry of a manifest; null when the manifest has none. */
    fun extractCompanion(json: String): CompanionExtract? {
        val c = flatSection(json, "companionAudio") ?: return null
        return CompanionExtract(
            strField(c, "fileName"), strField(c, "role"), numField(c, "sampleRate")?.toInt(),
            strField(c, "pcmSha256"), strField(c, "status"),
        )
    }

    /** The ultrasonic segments a mic manifest lists; items without index or hash are skipped. */
    fun extractUsSegments(json: String): List<UsSegmentRef> = items(json, "usSegments").mapNotNull {
        val index = numField(it, "segmentIndex")?.toInt() ?: return@mapNotNull null
        val sha = strField(it, "provSha256") ?: return@mapNotNull null
        UsSegmentRef(strField(it, "fileName"), index, sha)
    }

    /** Start time, stream position unit and sync anchors from a manifest's time section. */
    fun extractSyncMeta(json: String): SyncMeta {
        val time = flatSection(json, "time")
        val anchors = time?.let { t ->
            items(t, "syncAnchors").mapNotNull { a ->
                val ns = numField(a, "elapsedRealtimeNs")?.toLong() ?: return@mapNotNull null
                val pos = numField(a, "streamPos")?.toLong() ?: return@mapNotNull null
                SyncAnchor(ns, pos)
            }
        } ?: emptyList()
        return SyncMeta(
            time?.let { numField(it, "startElapsedRealtimeNs")?.toLong() },
            time?.let { strField(it, "streamPosUnit") }, anchors,
        )
    }

    /** Offset just past `"key":` and any white space; -1 when the key is absent. */
    private fun valueStart(json: String, key: String): Int {
        var from = 0
        while (true) {
            val k = json.indexOf("\"$key\"", from); if (k < 0) return -1
            var i = k + key.length + 2
            while (i < json.length && json[i].isWhitespace()) i++
            if (i < json.length && json[i] == ':') {
                i++
                while (i < json.length && json[i].isWhitespace()) i++
                return i
            }
            from = k + 1
        }
    }

    /** The string value of the first `key`, unescaped; null when absent, JSON null or not a string. */
    fun strField(json: String, key: String): String? {
        var i = valueStart(json, key)
        if (i < 0 || i >= json.length || json[i] != '"') return null
        val sb = StringBuilder()
        i++
        while (i < json.length) {
            val c = json[i]
            if (c == '"') return sb.toString()
            if (c == '\\' && i + 1 < json.length) {
                i++
                when (val e = json[i]) {
                    'n' -> sb.append('\n'); 'r' -> sb.append('\r'); 't' -> sb.append('\t')
                    'b' -> sb.append('\b'); 'f' -> sb.append('\u000C')
                    'u' -> { sb.append(json.substring(i + 1, i + 5).toInt(16).toChar()); i += 4 }
                    else -> sb.append(e)
                }
            } else sb.append(c)
            i++
        }
        return null
    }

    /** The number value of the first `key`; null when absent or not a number. */
    fun numField(json: String, key: String): Double? {
        val i = valueStart(json, key); if (i < 0) return null
        var j = i
        while (j < json.length && (json[j].isDigit() || json[j] in "+-.eE")) j++
        return json.substring(i, j).toDoubleOrNull()
    }

    /** The boolean value of the first `key`; null when absent or not a boolean. */
    fun boolField(json: String, key: String): Boolean? {
        val i = valueStart(json, key); if (i < 0) return null
        return when {
            json.startsWith("true", i) -> true
            json.startsWith("false", i) -> false
            else -> null
        }
    }

    /** The objects of the array under `key`, each as its own text; empty when absent or null. */
    private fun items(json: String, key: String): List<String> {
        val start = valueStart(json, key)
        if (start < 0 || start >= json.length || json[start] != '[') return emptyList()
        val out = ArrayList<String>()
        var depth = 0; var inStr = false; var from = -1; var i = start + 1
        while (i < json.length) {
            val c = json[i]
            if (inStr) { if (c == '\\') i++ else if (c == '"') inStr = false }
            else when (c) {
                '"' -> inStr = true
                '{' -> { if (depth == 0) from = i; depth++ }
                '}' -> { depth--; if (depth == 0) out += json.substring(from, i + 1) }
                ']' -> if (depth == 0) return out
            }
            i++
        }
        return out
    }

    // ---- composite object builders (each returns a JSON fragment) ----
    private fun appJson(a: App): String { val o = JObj(); o.str("package", a.packageName); o.str("versionName", a.versionName); o.num("versionCode", a.versionCode); return o.end() }
    private fun deviceJson(d: Device): String { val o = JObj(); o.str("manufacturer", d.manufacturer); o.str("model", d.model); o.str("buildFingerprint", d.buildFingerprint); o.num("androidSdk", d.androidSdk); return o.end() }
    /**
     * stallEvents is written only when it is non-null and above zero, so both null and 0 omit the
     * key. The !! cannot throw, because the condition passes only for a non-null value.
     */
    private fun audioJson(a: Audio): String { val o = JObj(); o.num("sampleRate", a.sampleRate); o.num("bitsPerSample", a.bitsPerSample); o.num("channels", a.channels); o.num("pcmBytes", a.pcmBytes); o.str("pcmSha256", a.pcmSha256); o.bool("truncated", a.truncated); if ((a.stallEvents ?: 0) > 0) o.num("stallEvents", a.stallEvents!!); return o.end() }

    /**
     * gpsToSystemDeltaMs may be null, while clockSamples and syncAnchors are always written and
     * become [] when empty.
     */
    private fun timeJson(t: TimeInfo): String {
        val o = JObj()
        o.num("startWallClockUtcMs", t.startWallClockUtcMs); o.num("stopWallClockUtcMs", t.stopWallClockUtcMs)
        o.num("startElapsedRealtimeNs", t.startElapsedRealtimeNs); o.num("stopElapsedRealtimeNs", t.stopElapsedRealtimeNs)
        o.numN("gpsToSystemDeltaMs", t.gpsToSystemDeltaMs)
        o.raw("clockSamples", arr(t.clockSamples) { clockJson(it) })
        o.str("streamPosUnit", t.streamPosUnit)
        o.raw("syncAnchors", arr(t.syncAnchors) { anchorJson(it) })
        return o.end()
    }
    /**
     * Each sample records the elapsed-realtime clock next to GPS time and system wall time at one
     * moment, linking the three time bases.
     */
    private fun clockJson(c: ClockSample): String { val o = JObj(); o.num("elapsedRealtimeNs", c.elapsedRealtimeNs); o.num("gpsUtcMs", c.gpsUtcMs); o.num("systemUtcMs", c.systemUtcMs); return o.end() }
    private fun anchorJson(a: SyncAnchor): String { val o = JObj(); o.num("elapsedRealtimeNs", a.elapsedRealtimeNs); o.num("streamPos", a.streamPos); return o.end() }
    private fun micSourceJson(m: MicSource): String { val o = JObj(); o.str("source", m.source); o.bool("unprocessedSupported", m.unprocessedSupported); o.bool("agcBypassed", m.agcBypassed); o.bool("nsBypassed", m.nsBypassed); return o.end() }
    private fun companionJson(c: CompanionAudio): String { val o = JObj(); o.str("fileName", c.fileName); o.str("role", c.role); o.num("sampleRate", c.sampleRate); o.strN("pcmSha256", c.pcmSha256); o.str("status", c.status); return o.end() }
    private fun usSegmentJson(u: UsSegmentRef): String { val o = JObj(); o.strN("fileName", u.fileName); o.num("segmentIndex", u.segmentIndex); o.str("provSha256", u.provSha256); return o.end() }
    /**
     * commitment and locationChunk are written together or not at all. When commitment is present
     * and no chunk name is given, the name defaults to the PLOC chunk that writePloc renders.
     */
    private fun locationJson(l: LocationInfo): String { val o = JObj(); o.str("status", l.status); l.commitment?.let { o.str("commitment", it); o.str("locationChunk", l.locationChunk ?: "chunk:PLOC") }; return o.end() }
    /**
     * Latitude and longitude keep seven decimals, while accuracies, altitude, speed and bearing
     * are nullable, with two or three decimals.
     */
    private fun fixJson(f: Fix): String { val o = JObj(); o.num("tRealtimeNs", f.tRealtimeNs); o.num("utcMs", f.utcMs); o.dbl("lat", f.lat, "%.7f"); o.dbl("lon", f.lon, "%.7f"); o.dblN("altMslM", f.altMslM, "%.2f"); o.dblN("hAccM", f.hAccM, "%.2f"); o.dblN("vAccM", f.vAccM, "%.2f"); o.dblN("speedMps", f.speedMps, "%.3f"); o.dblN("bearingDeg", f.bearingDeg, "%.2f"); o.num("satUsed", f.satUsed); return o.end() }
    /**
     * A missing log is written as an explicit null, not left out.
     */
    private fun gnssJson(g: GnssInfo): String { val o = JObj(); o.bool("rawSupported", g.rawSupported); o.num("epochs", g.epochs); o.num("nmeaSentences", g.nmeaSentences); o.num("navMessages", g.navMessages); o.raw("log", g.log?.let { logJson(it) } ?: "null"); return o.end() }
    /**
     * format is optional and is omitted when null.
     */
    private fun logJson(g: GnssLog): String { val o = JObj(); o.str("location", g.location); o.str("encoding", g.encoding); o.str("uncompressedSha256", g.uncompressedSha256); o.num("uncompressedBytes", g.uncompressedBytes); g.format?.let { o.str("format", it) }; return o.end() }
    private fun signingJson(s: Signing): String { val o = JObj(); o.str("alg", s.alg); o.str("curve", s.curve); o.str("keyAlias", s.keyAlias); o.str("securityLevel", s.securityLevel); o.str("publicKeySha256", s.publicKeySha256); o.str("attestation", s.attestation); o.bool("attested", s.attested); return o.end() }

    /**
     * Joins the rendered items with commas inside brackets, so an empty list gives "[]".
     */
    private fun <T> arr(items: List<T>, one: (T) -> String): String =
        items.joinToString(",", "[", "]") { one(it) }

    /** Escape a string for JSON. Braces are unicode-escaped as well. */
    private fun esc(s: String): String {
        // The eight extra characters leave room for a few escape sequences before the builder has
        // to grow.
        val sb = StringBuilder(s.length + 8)
        for (c in s) {
            when (c) {
                '\\' -> sb.append("\\\\"); '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n"); '\r' -> sb.append("\\r"); '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b"); '\u000C' -> sb.append("\\f")
                '{' -> sb.append("\\u007b"); '}' -> sb.append("\\u007d")
                else -> if (c.code < 0x20) sb.append(String.format(Locale.US, "\\u%04x", c.code)) else sb.append(c)
            }
        }
        // Characters at 0x20 and above, other than the quote, backslash and braces handled above,
        // pass through unchanged.
        return sb.toString()
    }


    data class App(
        val packageName: String,
        val versionName: String,
        val versionCode: Long,
    )

    data class Audio(
        val sampleRate: Int,
        val bitsPerSample: Int,
        val channels: Int,
        val pcmBytes: Long,
        val pcmSha256: String,
        val truncated: Boolean,
        val stallEvents: Int? = null,
    )

    data class ClipAudio(
        val sampleRate: Int,
        val channels: Int,
        val pcmBytes: Long,
        val pcmSha256: String,
    )

    data class ClipParent(
        val fileName: String,
        val recordingUuid: String?,
        val segmentIndex: Int?,
        val provSha256: String?,  // hash of the parent .m500prov
        val pcmSha256: String?
    )

    // A clip's provenance manifest: the clip audio, its parent, the recipe and the signing data.
    data class ClipManifest(
        val clip: ClipAudio,
        val parent: ClipParent,
        val recipe: ClipRecipe,
        val createdUtcMs: Long,
        val signing: Signing
    )

    // Flat record of a clip extract: the clip's audio facts and the parent it came from.
    data class ClipExtract(
        val clipSampleRate: Int?,
        val clipChannels: Int?,
        val clipPcmBytes: Long?,
        val clipPcmSha256: String?,
        val parentFileName: String?,
        val parentRecordingUuid: String?,
        val parentSegmentIndex: Int?,
        val parentProvSha256: String?,
        val parentPcmSha256: String?,
        val recipeType: String?,
        val createdUtcMs: Long?
    )


    data class Device(
        val manufacturer: String,
        val model: String,
        val buildFingerprint: String,
        val androidSdk: Int,
    )

    /**
     * Holds three readings from separate clocks side by side, so that one timebase can be related
     * to the others.
     */
    data class ClockSample(
        val elapsedRealtimeNs: Long,
        val gpsUtcMs: Long,
        val systemUtcMs: Long,
    )

    /**
     * Every field is required except pcmSha256, which may be null.
     */
    data class CompanionAudio(
        val fileName: String,
        val role: String,
        val sampleRate: Int,
        val pcmSha256: String?,
        val status: String,
    )

    /**
     * Has the same fields as CompanionAudio, but every one is nullable, so a partly filled entry
     * can still be represented.
     */
    data class CompanionExtract(
        val fileName: String?,
        val role: String?,
        val sampleRate: Int?,
        val pcmSha256: String?,
        val status: String?,
    )

    /** Recipe describing how a clip is rendered from a source selection. */
    data class ClipRecipe(
        val type: String,
        val selUsStart: Long,
        val selUsEnd: Long,
        val selSrcStart: Long,
        val selSrcEnd: Long,
        val srcStream: String,
        val divisor: Int,
        val mode: String,
        val heterodyneHz: Double,
        val gainDb: Double,
        val normalize: Boolean,
        val bandUsLoHz: Double?,
        val bandUsHiHz: Double?,
        val bandMicLoHz: Double?,
        val bandMicHiHz: Double?,
        val micOffsetFrames: Double,
        val outputRate: Int,
        val outputChannels: Int,
    )


    /**
     * Holds one position fix with two timestamps, a realtime nanosecond count and UTC
     * milliseconds; the optional measurements are nullable, but the satellite count is always
     * required.
     */
    data class Fix(
        val tRealtimeNs: Long,
        val utcMs: Long,
        val lat: Double,
        val lon: Double,
        val altMslM: Double?,
        val hAccM: Double?,
        val vAccM: Double?,
        val speedMps: Double?,
        val bearingDeg: Double?,
        val satUsed: Int,
    )

    /**
     * Every field is nullable, so a partial record can still be built; only stallEvents has a
     * default, so callers must pass all the others.
     */
    data class Extracted(
        val recordingUuid: String?,
        val role: String?,
        val pcmSha256: String?,
        val startWallClockUtcMs: Long?,
        val pcmBytes: Long?,
        val gnssUncompressedSha256: String?,
        val locationStatus: String?,
        val firstFixLat: Double?,
        val firstFixLon: Double?,
        val commitment: String?,
        val segmentIndex: Long?,
        val monotonicCounter: Long?,
        val prevSegmentSha256: String?,
        val publicKeySha256: String?,
        val attested: Boolean?,
        // Stall event count; null when not given.
        val stallEvents: Int? = null,
    )

    /** Summary of the GNSS recording. */
    data class GnssInfo(
        val rawSupported: Boolean,
        val epochs: Int,
        val nmeaSentences: Int,
        val log: GnssLog?,
        // Navigation message count; 0 when not given.
        val navMessages: Int = 0,
    )


    data class GnssLog(
        val location: String,
        val encoding: String,
        val uncompressedSha256: String,
        val uncompressedBytes: Long,
        val format: String? = null,
    )

    /** Microphone source in use and whether automatic gain control / noise suppression were bypassed. */
    data class MicSource(
        val source: String,
        val unprocessedSupported: Boolean,
        val agcBypassed: Boolean,
        val nsBypassed: Boolean,
    )

    /**
     * Minimal JSON builder. Keys are written in the order they are added, and the output is a
     * single-line JSON object with no insignificant whitespace.
     */
    private class JObj {
        private val sb = StringBuilder("{")
        /**
         * first stays true only until the first key, so a comma is written between pairs and never
         * before the first one; for example, str("a","x") then num("b",1) then end() gives
         * {"a":"x","b":1}.
         */
        private var first = true
        private fun key(k: String) {
            if (!first) sb.append(',')
            first = false; sb.append('"').append(k).append("\":")
        }
        fun str(k: String, v: String) { key(k); sb.append('"').append(esc(v)).append('"') }
        fun strN(k: String, v: String?) { key(k); if (v == null) sb.append("null") else sb.append('"').append(esc(v)).append('"') }
        fun num(k: String, v: Long) { key(k); sb.append(v) }
        fun num(k: String, v: Int) { key(k); sb.append(v) }
        fun numN(k: String, v: Long?) { key(k); sb.append(v?.toString() ?: "null") }
        fun bool(k: String, v: Boolean) { key(k); sb.append(if (v) "true" else "false") }
        /**
         * Locale.US makes the decimal separator a dot, so "%.2f" with 1.5 gives 1.50 even where
         * the default locale would write 1,50.
         */
        fun dbl(k: String, v: Double, fmt: String) { key(k); sb.append(String.format(Locale.US, fmt, v)) }
        fun dblN(k: String, v: Double?, fmt: String) { key(k); if (v == null) sb.append("null") else sb.append(String.format(Locale.US, fmt, v)) }
        fun raw(k: String, v: String) { key(k); sb.append(v) } // v must be a complete JSON value
        /**
         * end returns the finished text and must be the last call, because the builder is never
         * reset and any later call would append after the closing brace.
         */
        fun end(): String = sb.append('}').toString()
    }

    data class LocationInfo(
        val status: String,
        val commitment: String?,
        val locationChunk: String?,
    )

    /** Recording manifest of one segment. */
    data class Manifest(
        val recordingUuid: String,
        val role: String = "ultrasonic",
        val segmentIndex: Int,
        val prevSegmentSha256: String?,
        val prevRecordingSha256: String?,
        val monotonicCounter: Long,
        val app: App,
        val device: Device,
        val audio: Audio,
        val micSource: MicSource? = null,
        val time: TimeInfo,
        val location: LocationInfo,
        val gnss: GnssInfo,
        val companionAudio: CompanionAudio? = null,
        val usSegments: List<UsSegmentRef> = emptyList(),
        val signing: Signing,
    )


    /**
     * Only recordingUuid may be null, and revision is an Int here while NoteExtract reads it back
     * as a Long.
     */
    data class Note(
        val recordingUuid: String?,
        val note: String,
        val createdUtcMs: Long,
        val modifiedUtcMs: Long,
        val revision: Int,
        val pcmSha256: String,
        val pcmBytes: Long
    )

    /** Note fields as read back; any of them may be absent. */
    data class NoteExtract(
        val note: String?,
        val recordingUuid: String?,
        val createdUtcMs: Long?,
        val modifiedUtcMs: Long?,
        val revision: Long?,
        val pcmSha256: String?,
        val pcmBytes: Long?
    )

    /**
     * Each coordinate is nullable on its own, so callers must check both before use.
     */
    data class PlocExtract(
        val firstFixLat: Double?,
        val firstFixLon: Double?
    )

    /**
     * The fixes list may be empty, because nothing here requires a first entry.
     */
    data class PrivateLocation(
        val salt: String,
        val fixes: List<Fix>,
        val lastKnown: Fix?,
        val cellTimeUtcMs: Long?
    )

    data class Signing(
        val alg: String,
        val curve: String,
        val keyAlias: String,
        val securityLevel: String,
        val publicKeySha256: String,
        val attestation: String,
        val attested: Boolean
    )

    /**
     * Pairs an elapsedRealtimeNs reading with a streamPos value.
     */
    data class SyncAnchor(
        val elapsedRealtimeNs: Long,
        val streamPos: Long
    )

    /**
     * The anchors list may be empty even when the start time is set.
     */
    data class SyncMeta(
        val startElapsedRealtimeNs: Long?,
        val streamPosUnit: String?,
        val anchors: List<SyncAnchor>
    )

    /**
     * A tag spans samples t0Sample to t1Sample at sampleRate in the named stream, and only the
     * band limits may be null.
     */
    data class Tag(
        val tagUuid: String,
        val stream: String,
        val t0Sample: Long,
        val t1Sample: Long,
        val sampleRate: Int,
        val bandLoHz: Double?,
        val bandHiHz: Double?,
        val text: String,
        val createdUtcMs: Long,
        val pcmSha256: String
    )

    /**
     * Mirrors Tag field for field but makes every field nullable, so a partial extract can be
     * held.
     */
    data class TagExtract(
        val tagUuid: String?,
        val stream: String?,
        val t0Sample: Long?,
        val t1Sample: Long?,
        val sampleRate: Int?,
        val bandLoHz: Double?,
        val bandHiHz: Double?,
        val text: String?,
        val createdUtcMs: Long?,
        val pcmSha256: String?
    )

    /**
     * Omitted streamPosUnit and syncAnchors default to "bytes" and an empty list.
     */
    data class TimeInfo(
        val startWallClockUtcMs: Long,
        val stopWallClockUtcMs: Long,
        val startElapsedRealtimeNs: Long,
        val stopElapsedRealtimeNs: Long,
        val gpsToSystemDeltaMs: Long?,
        val clockSamples: List<ClockSample>,
        val streamPosUnit: String = "bytes",
        val syncAnchors: List<SyncAnchor> = emptyList()
    )

    /**
     * Only fileName may be null.
     */
    data class UsSegmentRef(
        val fileName: String?,
        val segmentIndex: Int,
        val provSha256: String
    )
}
