/*
 * Builds JSON text by hand for provenance records: the recording manifest, the private location
 * record, notes, clips and tags. Each writer fills one JObj builder, adds fields in a fixed order
 * and closes it with end(). Nested objects and arrays are rendered to strings first and then
 * spliced in through raw. Reading goes the other way: strField and numField look up flat values in
 * the raw text. For clips, flatSection first cuts out one sub-object, so that keys repeated across
 * sections resolve within the right section.
 */
package com.ixrovik.m500.prov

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

    // ---- composite object builders (each returns a JSON fragment) ----
    private fun appJson(a: App): String { val o = JObj(); o.str("package", a.pkg); o.str("versionName", a.versionName); o.num("versionCode", a.versionCode); return o.end() }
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
                else -> if (c.code < 0x20) sb.append(String.format(java.util.Locale.US, "\\u%04x", c.code)) else sb.append(c)
            }
        }
        // Characters at 0x20 and above, other than the quote, backslash and braces handled above,
        // pass through unchanged.
        return sb.toString()
    }
}
