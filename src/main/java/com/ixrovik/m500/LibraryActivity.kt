/*
 * The library: the recordings in Music/M500/ as RecordingsRepository.query pairs them, newest
 * first, filtered by the search field through LibrarySearch. A tap opens the player; a long press
 * offers play, rename, delete, share, verify and note editing. Queries and mutations run off the
 * main thread. A mutation that needs the user's consent parks its retry in NoteConsentBridge and
 * repeats once the consent comes back with RESULT_OK.
 */
package com.ixrovik.m500

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

/**
 * Keeps one unfiltered list in all and derives the visible rows from it in applyFilter on every
 * search edit, without querying again. reload refreshes that list on every onResume, after the
 * read-permission answer and after each successful mutation. It runs the repository query on a
 * named background thread and posts the rows back to the UI thread. Each long-press action either
 * opens a screen or dialog, or goes through mutate, whose outcome comes back on the UI thread as a
 * reload, a toast or a consent request. onActivityResult later resumes that consent request.
 */
class LibraryActivity : Activity() {

    private lateinit var searchInput: EditText
    private lateinit var list: ListView
    private lateinit var emptyText: TextView
    private lateinit var grantButton: Button
    private lateinit var adapter: RecordingListAdapter
    /**
     * Result of the last query. It is emptied when read permission is missing, so an earlier list
     * does not stay on screen.
     */
    private var all: List<Recording> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_library)
        searchInput = findViewById(R.id.searchInput)
        list = findViewById(R.id.list)
        emptyText = findViewById(R.id.emptyText)
        grantButton = findViewById(R.id.grantButton)
        adapter = RecordingListAdapter(this)
        list.adapter = adapter

        findViewById<Button>(R.id.backButton).setOnClickListener { finish() }
        findViewById<Button>(R.id.searchClear).setOnClickListener { searchInput.setText("") }
        // The answer arrives in onRequestPermissionsResult, which reloads whatever the user chose.
        grantButton.setOnClickListener { requestPermissions(arrayOf(RecordingsRepository.readPermission), REQ_READ) }
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each edit refilters the in-memory list. The query does not run again.
            override fun afterTextChanged(s: Editable?) = applyFilter()
        })
        list.setOnItemClickListener { _, _, position, _ -> open(adapter.getItem(position)) }
        // Returning true consumes the long press, so the item click does not also open the player.
        list.setOnItemLongClickListener { _, _, position, _ -> showActions(adapter.getItem(position)); true }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume picks up files that were added or changed while this screen was
        // in the background.
        reload()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reloads whatever grantResults holds. reload checks the permission again and shows the
        // grant button once more after a refusal.
        if (requestCode == REQ_READ) reload()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the consent launched by mutate uses this request code. A result other than
        // RESULT_OK makes the bridge drop the parked retry.
        if (requestCode == PlayerActivity.REQ_CONSENT) NoteConsentBridge.onResult(resultCode)
    }

    /**
     * Without permission, the list is cleared and the message and grant button are shown at once.
     * Otherwise, the message is decided later in applyFilter, once the query returns.
     */
    private fun reload() {
        if (!RecordingsRepository.hasReadPermission(this)) {
            all = emptyList()
            adapter.submit(all)
            emptyText.setText(R.string.lib_no_permission)
            emptyText.visibility = View.VISIBLE
            grantButton.visibility = View.VISIBLE
            return
        }
        grantButton.visibility = View.GONE
        // The query uses the content resolver, so it stays off the main thread. Two quick reloads
        // each start a thread, and whichever posts last sets all.
        Thread({
            val rows = RecordingsRepository.query(this)
            runOnUiThread {
                all = rows
                applyFilter()
            }
        }, "m500-library").start()
    }

    /**
     * A row stays when LibrarySearch.rowMatches accepts the query against the row's own name and
     * note or against its mic sibling's.
     */
    private fun applyFilter() {
        val q = searchInput.text.toString()
        // Accepts a null Recording so it can be applied to a missing sibling. It yields null when
        // no probe is cached for the uri, which leaves only the name to match.
        val note = { r: Recording? -> r?.let { RecordingsRepository.cachedProbe(it.uri)?.noteText } }
        val rows = all.filter {
            LibrarySearch.rowMatches(q, it.displayName, note(it), it.micSibling?.displayName, note(it.micSibling))
        }
        adapter.submit(rows)
        // An empty folder and a search with no hits get different texts. For example, three
        // recordings and a query matching none shows lib_no_matches. The text is visible only when
        // no rows remain.
        emptyText.setText(if (all.isEmpty()) R.string.lib_no_files else R.string.lib_no_matches)
        emptyText.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun open(rec: Recording) {
        // The mic sibling's uri, as a string, and its date are added only when a pair exists.
        val intent = Intent(this, PlayerActivity::class.java)
            .setData(rec.uri)
            .putExtra(PlayerActivity.EXTRA_NAME, rec.displayName)
            .putExtra(PlayerActivity.EXTRA_DATE_MODIFIED, rec.dateModifiedSec)
        rec.micSibling?.let {
            intent.putExtra(PlayerActivity.EXTRA_MIC_URI, it.uri.toString())
                .putExtra(PlayerActivity.EXTRA_MIC_DATE_MODIFIED, it.dateModifiedSec)
        }
        startActivity(intent)
    }

    private fun showActions(rec: Recording) {
        // setItems reports the tapped position, which indexes straight into this list, so each
        // label stays bound to its action. The note action reloads afterwards so the edited note
        // takes part in search.
        val actions = listOf(
            R.string.menu_play to { open(rec) },
            R.string.menu_rename to { showRename(rec) },
            R.string.menu_delete to { confirmDelete(rec) },
            R.string.menu_share to { showShare(rec) },
            R.string.menu_verify to { showVerifyDialog(this, rec.uri, rec.micSibling?.uri) },
            R.string.menu_edit_note to { showNoteEditDialog(this, rec.uri, rec.displayName) { reload() } },
        )
        AlertDialog.Builder(this)
            .setTitle(rec.displayName)
            .setItems(actions.map { getString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    private fun showRename(rec: Recording) {
        // The extension is removed for editing. renameTargetFor later builds the full target from
        // the typed text and the old name.
        val field = EditText(this).apply { setText(rec.displayName.substringBeforeLast('.')) }
        AlertDialog.Builder(this)
            .setTitle(R.string.rename_title)
            .apply { if (rec.micSibling != null) setMessage(R.string.rename_pair_explain) }
            .setView(field)
            .setPositiveButton(R.string.action_ok) { _, _ -> rename(rec, field.text.toString()) }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /**
     * Blank input is refused before any thread starts. A pair is renamed as a unit through
     * renamePair. A single file is first checked against the current names.
     */
    private fun rename(rec: Recording, typed: String) {
        if (typed.isBlank()) {
            toast(getString(R.string.rename_empty))
            return
        }
        mutate {
            if (rec.micSibling != null) {
                RecordingsRepository.renamePair(this, rec, typed)
            } else {
                val target = RecordingsRepository.renameTargetFor(typed, rec.displayName)
                // Keeping the same name skips the collision check. Renaming onto another existing
                // file returns rename_collision without calling rename. The names are read inside
                // mutate's thread, so they are current at that moment.
                if (target != rec.displayName && target in RecordingsRepository.queryDisplayNames(this)) {
                    RecordingsRepository.OpResult.Failure(getString(R.string.rename_collision))
                } else RecordingsRepository.rename(this, rec.uri, target)
            }
        }
    }

    private fun confirmDelete(rec: Recording) {
        val mic = rec.micSibling
        // When a mic sibling exists, the message names both files, and delete receives the whole
        // Recording.
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_title)
            .setMessage(if (mic != null) getString(R.string.delete_message_pair, rec.displayName, mic.displayName)
                else getString(R.string.delete_message, rec.displayName))
            .setPositiveButton(R.string.action_delete) { _, _ -> mutate { RecordingsRepository.delete(this, rec) } }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /** A single file is shared at once; a pair asks for US, MIC or both, plain or redacted. */
    private fun showShare(rec: Recording) {
        val mic = rec.micSibling
        if (mic == null) {
            RecordingsRepository.share(this, rec.uri, rec.displayName)
            return
        }
        // The checkbox is read only when a choice is tapped. The MIC choice ignores it.
        val redacted = CheckBox(this).apply { setText(R.string.share_redacted_check) }
        // 16 dp converted to pixels, e.g. 32 px at density 2.0.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val body = LinearLayout(this).apply { setPadding(pad, 0, pad, 0); addView(redacted) }
        val choices = arrayOf(R.string.share_stream_us, R.string.share_stream_mic, R.string.share_stream_both)
        AlertDialog.Builder(this)
            .setTitle(R.string.share_dialog_title)
            .setView(body)
            .setItems(choices.map { getString(it) }.toTypedArray()) { _, which ->
                val r = redacted.isChecked
                // which follows the order of choices: 0 is US, 1 is MIC, and any other value is
                // both.
                when (which) {
                    0 -> if (r) showRedactShareDialog(this, rec.uri, rec.displayName)
                        else RecordingsRepository.share(this, rec.uri, rec.displayName)
                    1 -> RecordingsRepository.share(this, mic.uri, mic.displayName)
                    else -> if (r) showRedactShareBoth(this, rec, mic)
                        else RecordingsRepository.shareMultiple(this, listOf(rec.uri, mic.uri), rec.displayName)
                }
            }
            .show()
    }

    /** Runs [op] off the main thread; consent repeats it, success reloads the list. */
    private fun mutate(op: () -> RecordingsRepository.OpResult) {
        // Each call starts its own thread, so mutations are not serialised against each other.
        Thread({
            val result = op()
            runOnUiThread {
                // A result that arrives after the activity began finishing is dropped, so a
                // closing screen gets no reload, toast or consent launch.
                if (isFinishing) return@runOnUiThread
                when (result) {
                    is RecordingsRepository.OpResult.Success -> reload()
                    is RecordingsRepository.OpResult.Failure -> toast(result.message)
                    is RecordingsRepository.OpResult.NeedsConsent -> {
                        // The retry goes through mutate again, so it can itself ask for consent
                        // once more. The bridge holds a single retry, so a newer request replaces
                        // an older one.
                        NoteConsentBridge.pending = { mutate(op) }
                        runCatching {
                            startIntentSenderForResult(result.intentSender, PlayerActivity.REQ_CONSENT, null, 0, 0, 0)
                        }.onFailure {
                            NoteConsentBridge.pending = null
                            toast(getString(R.string.op_failed))
                        }
                    }
                }
            }
        }, "m500-library-op").start()
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    companion object {
        // Request code for the read-permission prompt; onRequestPermissionsResult reloads on it.
        private const val REQ_READ = 1
    }
}
