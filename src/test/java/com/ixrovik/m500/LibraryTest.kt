/*
 * Robolectric tests of LibraryActivity's list of recordings in the media store: ordering, mic
 * pairing, search, opening the player, rename, delete and the permission prompt. Files are
 * inserted through TestHost and the activity is built. Rows are read from the ListView adapter
 * once loading has finished. Row actions go through the long-press menu and the dialogs it opens.
 */
package com.ixrovik.m500

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = TestHost(app)
    /**
     * A WAV of 9600 zero data bytes: 4800 mono samples, or 0.1 s at 48 kHz. Every inserted file
     * uses it as content.
     */
    private val wav = WavHeader.build(9600, 48_000, 1) + ByteArray(9600)

    private fun launch(): LibraryActivity = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()

    private fun LibraryActivity.names(): List<String> {
        // Rows load asynchronously, so they are read only once the list has rows or the empty text
        // is visible.
        host.waitFor("rows") { findViewById<ListView>(R.id.list).adapter.count > 0 || findViewById<View>(R.id.emptyText).visibility == View.VISIBLE }
        val a = findViewById<ListView>(R.id.list).adapter
        return (0 until a.count).map { (a.getItem(it) as Recording).displayName }
    }

    private fun LibraryActivity.action(row: Int, item: Int) {
        val list = findViewById<ListView>(R.id.list)
        // Invokes the long-click listener directly with no view; the row index chooses the
        // recording and the menu item is then clicked by position.
        list.onItemLongClickListener.onItemLongClick(list, null, row, 0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
    }

    private fun LibraryActivity.rename(row: Int, typed: String) {
        // Menu item 1 opens the rename dialog, whose view is the name field.
        action(row, 1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(typed)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun listsSearchesOpensRenamesAndDeletes() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        host.insert("m500_a.wav", wav, addedSec = 300)
        host.insert("m500_a_mic.wav", wav, addedSec = 301)
        host.insert("m500_b_mic.wav", wav, addedSec = 200)
        host.insert("m500_a_clip.flac", wav, "audio/flac", addedSec = 400)
        val activity = launch()
        // Four files give three rows. m500_a_mic.wav becomes m500_a.wav's mic sibling, and
        // m500_b_mic.wav has no m500_b.wav so it stands alone. Rows run newest first by added
        // time: 400, 300, 200.
        assertEquals(listOf("m500_a_clip.flac", "m500_a.wav", "m500_b_mic.wav"), activity.names())

        val search = activity.findViewById<EditText>(R.id.searchInput)
        // Search ignores case: B_MIC matches m500_b_mic.wav.
        search.setText("B_MIC")
        assertEquals(listOf("m500_b_mic.wav"), activity.names())
        search.setText("nothing")
        assertEquals(activity.getString(R.string.lib_no_matches), activity.findViewById<TextView>(R.id.emptyText).text)
        activity.findViewById<Button>(R.id.searchClear).performClick()
        assertEquals(3, activity.names().size)

        val list = activity.findViewById<ListView>(R.id.list)
        // Row 1 is the m500_a.wav pair. The started intent must carry its uri, name, modification
        // time and the mic sibling's uri.
        list.performItemClick(null, 1, 0)
        val open = shadowOf(activity).nextStartedActivity
        val pair = list.adapter.getItem(1) as Recording
        assertEquals(PlayerActivity::class.java.name, open.component!!.className)
        assertEquals(pair.uri, open.data)
        assertEquals("m500_a.wav", open.getStringExtra(PlayerActivity.EXTRA_NAME))
        assertEquals(pair.dateModifiedSec, open.getLongExtra(PlayerActivity.EXTRA_DATE_MODIFIED, -1))
        assertEquals(pair.micSibling!!.uri.toString(), open.getStringExtra(PlayerActivity.EXTRA_MIC_URI))

        activity.rename(1, "walk")
        // Renaming a pair renames both files, the mic file taking the new name plus _mic.
        host.waitFor("pair rename") { RecordingsRepository.queryDisplayNames(app).containsAll(listOf("walk.wav", "walk_mic.wav")) }
        // A single file may not take a name another file holds, nor an empty one.
        activity.rename(activity.names().indexOf("m500_b_mic.wav"), "walk")
        host.waitFor("collision") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.rename_collision) }
        // A name made only of spaces is refused as empty.
        activity.rename(0, "  ")
        host.waitFor("empty name") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.rename_empty) }

        // Menu item 2 is delete, confirmed with the positive button. Deleting the pair removes
        // both walk files from the list and from the store.
        activity.action(activity.names().indexOf("walk.wav"), 2)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.waitFor("pair delete") { activity.names() == listOf("m500_a_clip.flac", "m500_b_mic.wav") }
        assertEquals(setOf("m500_a_clip.flac", "m500_b_mic.wav"), RecordingsRepository.queryDisplayNames(app))
    }

    @Test
    fun withoutReadPermissionTheScreenAsksForIt() {
        val activity = launch()
        // No read permission is granted in this test, so the empty text asks for it instead of
        // listing files.
        assertEquals(activity.getString(R.string.lib_no_permission), activity.findViewById<TextView>(R.id.emptyText).text)
        activity.findViewById<Button>(R.id.grantButton).performClick()
        assertEquals(RecordingsRepository.readPermission,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }
}
