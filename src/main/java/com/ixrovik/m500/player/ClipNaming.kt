/*
 * Picks the next unused clip filename for a source. It strips the source's audio extension,
 * collects the stems of the files that already exist, and counts upward until a candidate stem is
 * free. The requested extension is then appended.
 */
package com.ixrovik.m500.player

/**
 * Pure clip-file naming. The first clip from a source is `<stem>_clip.wav`;
 * subsequent clips get `_clip2`, `_clip3`, ..., scanning for the first free slot.
 * Existing names are compared by stem, so a WAV and a FLAC clip never share one.
 */
object ClipNaming {
    private val KNOWN_EXTENSIONS = arrayOf(".wav", ".flac")

    /** @param ext extension appended to the chosen name. */
    fun next(displayName: String, existing: Set<String>, ext: String = ".wav"): String {
        val stem = sourceStem(displayName)
        // Existing names are reduced to stems, so 'bat_clip.flac' blocks 'bat_clip' even for a WAV
        // export. With displayName 'bat.WAV' and that file present, the result is 'bat_clip2.wav'.
        val taken = HashSet<String>(existing.size * 2).apply {
            existing.forEach { add(stemOf(it)) }
        }
        var n = 1
        // The loop always ends, because the taken set is finite. n starts at 1, so the first name
        // carries no number.
        while (true) {
            val candidate = if (n == 1) "${stem}_clip" else "${stem}_clip$n"
            if (candidate !in taken) return candidate + ext
            n++
        }
    }

    /** Strip a known audio extension (case-insensitive) from the source display
     *  name, leaving the bare stem. Unknown extensions are kept intact. */
    private fun sourceStem(displayName: String): String {
        for (ext in KNOWN_EXTENSIONS) {
            if (displayName.length >= ext.length &&
                displayName.regionMatches(
                    displayName.length - ext.length, ext, 0, ext.length, ignoreCase = true
                )) {
                return displayName.substring(0, displayName.length - ext.length)
            }
        }
        return displayName
    }

    /** Existing filename's stem (everything before the last '.'). */
    private fun stemOf(name: String): String = name.substringBeforeLast('.', name)
}
