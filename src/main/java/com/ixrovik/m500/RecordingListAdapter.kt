/*
 * Binds recordings to list rows showing a name, a date · duration · size subtitle, badge chips and
 * an optional note line. Mic and clip badges are decided from the listing alone. Content badges
 * come from a probe result: a cached one is applied at once. Otherwise the repository probes, the
 * result is posted to the main thread, and it is applied only if the row still shows the same uri.
 * Every bind resets the badges first, because recycled rows would otherwise keep the previous
 * recording's state.
 */
package com.ixrovik.m500

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ixrovik.m500.prov.ProbeResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The recording list: name and date · duration · size, plus badges and a note line
 * from the repository's probe result, loaded asynchronously when not cached.
 * Each row remembers its bound uri and validates it on delivery, so a late result
 * for a reused row never shows another recording's data.
 */
internal class RecordingListAdapter(
    private val context: Context
) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SimpleDateFormat is not thread-safe. Here it is used only from getView and bindBadges, both
     * of which run on the main thread.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

    private var items: List<Recording> = emptyList()

    /**
     * Stores the list reference, not a copy, then has the list view rebind its visible rows.
     */
    fun submit(recordings: List<Recording>) {
        items = recordings
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): Recording = items[position]
    override fun getItemId(position: Int): Long = items[position].id
    /**
     * Ids come from Recording.id, so the list view can match the same recording across submit
     * calls.
     */
    override fun hasStableIds(): Boolean = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row already carries its ViewHolder in tag. A newly inflated row gets one
        // here, once.
        val row = convertView ?: inflater.inflate(R.layout.item_recording, parent, false).also {
            it.tag = ViewHolder(it)
        }
        val holder = row.tag as ViewHolder
        val rec = items[position]
        // Set before any async request, so a later delivery can compare against it.
        holder.boundUri = rec.uri
        holder.name.text = rec.displayName
        // Shows the subtitle without a probed duration first; bindBadges may replace it.
        holder.sub.text = subtitle(rec, null)
        holder.note.visibility = View.GONE
        // Reset probe-driven badges; they are filled in from the probe result below.
        holder.badgeGps.visibility = View.GONE
        // Alpha must be reset because the withheld-GPS badge dims it.
        holder.badgeGps.alpha = 1f
        holder.badgeSig.visibility = View.GONE
        holder.badgeRate.visibility = View.GONE
        // The mic badge appears both on a mic file itself and on a recording that has one
        // alongside.
        if (rec.micSibling != null || rec.isMic) {
            holder.badgeMic.text = context.getString(R.string.badge_mic)
            holder.badgeMic.visibility = View.VISIBLE
        } else {
            holder.badgeMic.visibility = View.GONE
        }
        // Names ending in `_clip<n>.wav` or `_clip<n>.flac`
        if (CLIP_NAME.matches(rec.displayName)) {
            holder.badgeClip.text = context.getString(R.string.badge_clip)
            holder.badgeClip.visibility = View.VISIBLE
        } else {
            holder.badgeClip.visibility = View.GONE
        }

        val cached = RecordingsRepository.cachedProbe(rec.uri)
        if (cached != null) {
            bindBadges(holder, rec, cached)
        } else {
            // validate against the row's bound uri on delivery
            RecordingsRepository.probe(context, rec.uri) { result ->
                mainHandler.post {
                    // The uri check drops a result whose row was rebound to another recording in
                    // the meantime. A null result leaves the content badges hidden.
                    if (holder.boundUri == rec.uri && result != null) bindBadges(holder, rec, result)
                }
            }
        }
        return row
    }

    private fun bindBadges(
        holder: ViewHolder,
        rec: Recording,
        probe: ProbeResult
    ) {
        // A withheld location takes precedence: its dimmed badge shows even when gpsStatus is fix.
        // Any other status leaves the badge hidden.
        when {
            probe.locationWithheld -> {
                holder.badgeGps.text = context.getString(R.string.badge_gps_withheld)
                holder.badgeGps.alpha = 0.75f
                holder.badgeGps.visibility = View.VISIBLE
            }
            probe.gpsStatus == "fix" -> {
                holder.badgeGps.text = context.getString(R.string.meta_gps)
                holder.badgeGps.visibility = View.VISIBLE
            }
        }
        if (probe.hasSignature) {
            holder.badgeSig.text = "✓"
            holder.badgeSig.visibility = View.VISIBLE
        }
        if (probe.sampleRate > 0) {
            // Integer division truncates: 48000 shows 48k, and 44100 shows 44k.
            holder.badgeRate.text = "${probe.sampleRate / 1000}k"
            holder.badgeRate.visibility = View.VISIBLE
        }
        // No duration hint from the listing — use the probed duration
        if (rec.durationMsHint <= 0L && probe.durationMs > 0L) {
            holder.sub.text = subtitle(rec, probe.durationMs)
        }
        // The note text is preferred. Tags joined with " · " are used only when the note is null
        // or blank.
        val line = probe.noteText?.takeIf { it.isNotBlank() }
            ?: probe.tags.takeIf { it.isNotEmpty() }?.joinToString(" · ") { it.text }
        if (!line.isNullOrBlank()) {
            // Newlines become spaces and the text is cut to 48 characters, keeping the note on one
            // line.
            holder.note.text = "✎ " + line.replace('\n', ' ').take(48)
            holder.note.visibility = View.VISIBLE
        }
    }

    private fun subtitle(rec: Recording, probeDurationMs: Long?): String {
        // dateAddedSec is in seconds, so it is scaled to milliseconds for Date.
        val date = dateFormat.format(Date(rec.dateAddedSec * 1000L))
        // Uses the listing hint first, then the probed duration, and otherwise 0, which displays
        // as --:--.
        val durMs = when {
            rec.durationMsHint > 0 -> rec.durationMsHint
            probeDurationMs != null -> probeDurationMs
            else -> 0L
        }
        val dur = if (durMs > 0) formatDuration(durMs) else "--:--"
        return "$date · $dur · ${formatSize(rec.sizeBytes)}"
    }

    /**
     * Caches a row's views so that findViewById and chip styling run once per inflated row rather
     * than on every bind.
     */
    private class ViewHolder(row: View) {
        var boundUri: Uri? = null
        val name: TextView = row.findViewById(R.id.recName)
        val sub: TextView = row.findViewById(R.id.recSub)
        val note: TextView = row.findViewById(R.id.recNote)
        val badgeMic: TextView = row.findViewById(R.id.badgeMic)
        val badgeClip: TextView = row.findViewById(R.id.badgeClip)
        val badgeGps: TextView = row.findViewById(R.id.badgeGps)
        val badgeSig: TextView = row.findViewById(R.id.badgeSig)
        val badgeRate: TextView = row.findViewById(R.id.badgeRate)

        init {
            styleChip(badgeMic)
            styleChip(badgeClip, 0x00E5FF)
            styleChip(badgeGps)
            styleChip(badgeSig)
            styleChip(badgeRate)
        }

        // Rounded chip with a translucent fill and stroke in the base colour
        private fun styleChip(chip: TextView, baseRgb: Int = 0xFC8961) {
            // Corner radius and stroke width are given in dp and scaled by screen density.
            val d = chip.resources.displayMetrics.density
            chip.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 6 * d
                // The high byte sets alpha, so the fill is fainter than the stroke while both use
                // the chip's base colour.
                setColor(0x22000000 or baseRgb)
                setStroke((1 * d).toInt(), 0x66000000 or baseRgb)
            }
        }
    }

    companion object {
        /**
         * The digits after _clip are optional and case is ignored, so a name ending _clip.WAV
         * matches too.
         */
        private val CLIP_NAME =
            Regex(""".*_clip\d*\.(wav|flac)$""", RegexOption.IGNORE_CASE)

        /**
         * Example: 3,725,000 ms is 3725 s and shows as 1:02:05, while 125,000 ms shows as 2:05.
         * Any remainder below a second is dropped.
         */
        fun formatDuration(ms: Long): String {
            val sec = ms / 1000
            return if (sec >= 3600) "%d:%02d:%02d".format(
                Locale.US, sec / 3600, (sec % 3600) / 60, sec % 60
            ) else "%d:%02d".format(Locale.US, sec / 60, sec % 60)
        }

        /**
         * Uses decimal units: 1,500,000,000 bytes shows as 1.50 GB, and 250,000,000 shows as 250.0
         * MB.
         */
        fun formatSize(bytes: Long): String = if (bytes >= 1_000_000_000L) {
            "%.2f GB".format(Locale.US, bytes / 1e9)
        } else {
            "%.1f MB".format(Locale.US, bytes / 1e6)
        }
    }
}
