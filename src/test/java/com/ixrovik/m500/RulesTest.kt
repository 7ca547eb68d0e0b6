/*
 * Checks the pure decision functions behind library search, recording pairs and renames, clip
 * naming, the speed slider, stall recovery, auto-resume and sync batching, using plain JUnit with
 * no Android runner. Each test calls the functions directly with fixed inputs and compares exact
 * results, so the tests share no state and can run in any order.
 */
package com.ixrovik.m500

import com.ixrovik.m500.RecordingsRepository.PairSlot
import com.ixrovik.m500.RecordingsRepository.PairTargets
import com.ixrovik.m500.StallPolicy.Action
import com.ixrovik.m500.player.ClipNaming
import com.ixrovik.m500.player.SpeedMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the library, player, clip and recorder jobs rest on. */
class RulesTest {
    @Test
    fun searchMatchesNameNoteAndMicFieldsIgnoringCase() {
        // A blank query matches every row, even when all the optional fields are null.
        assertTrue(LibrarySearch.rowMatches("  ", "a.wav", null, null, null))
        assertTrue(LibrarySearch.rowMatches("BAT", "x.wav", "a bat here", null, null))
        // A hit in the last field alone is enough, and case is ignored.
        assertTrue(LibrarySearch.rowMatches("owl", "x.wav", null, "x_mic.wav", "Owl call"))
        // With every optional field null only the name is searched, and "x.wav" has no "owl".
        assertFalse(LibrarySearch.rowMatches("owl", "x.wav", null, null, null))
    }

    @Test
    fun pairSlotsJoinMainsWithTheirMicAndKeepOrphans() {
        // Trace: "a.wav" (0) takes "a_mic.wav" (1); "b_mic.wav" (2) has no main, so it keeps a
        // slot with a null partner and the flag true; "c_p1.wav" (3) stands alone with the flag
        // false; "d-public.wav" (4) is expected to pair with "d_mic.wav" (5) even though their
        // stems differ.
        assertEquals(
            listOf(PairSlot(0, 1, false), PairSlot(2, null, true), PairSlot(3, null, false), PairSlot(4, 5, false)),
            RecordingsRepository.pairSlots(
                listOf("a.wav", "a_mic.wav", "b_mic.wav", "c_p1.wav", "d-public.wav", "d_mic.wav")))
    }

    @Test
    fun renameKeepsTheExtensionAndRefusesTakenNames() {
        // The new name is trimmed and its extension is replaced by the old file's, so " Take 2.wav
        // " on "a.flac" becomes "Take 2.flac".
        assertEquals("Take 2.flac", RecordingsRepository.renameTargetFor(" Take 2.wav ", "a.flac"))
        // A name with no extension gets the old file's extension appended.
        assertEquals("b.wav", RecordingsRepository.renameTargetFor("b", "a.wav"))
        // A padded, upper-case mic name still gives lower-case targets for both the main file and
        // the mic file.
        val t = RecordingsRepository.pairRenameTargets(" walk_MIC.WAV ")
        assertEquals(PairTargets("walk.wav", "walk_mic.wav"), t)
        // A collision, because "walk_mic.wav" is taken by a file that is not one of the pair's own
        // current names.
        assertTrue(RecordingsRepository.pairRenameCollision(setOf("walk_mic.wav"), t, setOf("old.wav")))
        // Names taken only by the pair itself do not count, so renaming a pair to its current
        // names passes.
        assertFalse(RecordingsRepository.pairRenameCollision(setOf("walk.wav", "walk_mic.wav"), t,
            setOf("walk.wav", "walk_mic.wav")))
    }

    @Test
    fun clipNamesCountUpPastTakenStems() {
        // The stem is lower-cased and the third argument sets the extension; "bat.wav" being taken
        // does not block "bat_clip.flac".
        assertEquals("bat_clip.flac", ClipNaming.next("bat.WAV", setOf("bat.wav"), ".flac"))
        // Counting skips "_clip" and "_clip2" whatever their extensions, so the next free stem is
        // "_clip3".
        assertEquals("bat_clip3.wav", ClipNaming.next("bat.wav", setOf("bat_clip.flac", "bat_clip2.wav")))
    }

    @Test
    fun speedSliderIsLogarithmicFromOneToFifty() {
        assertEquals(1, SpeedMap.divisorForProgress(0))
        assertEquals(7, SpeedMap.divisorForProgress(500))
        assertEquals(50, SpeedMap.divisorForProgress(5000))
        // Every divisor from 1 to 50 must survive a round trip through its slider position, so no
        // two divisors can share one position.
        for (d in 1..50) assertEquals(d, SpeedMap.divisorForProgress(SpeedMap.progressForDivisor(d)))
    }

    @Test
    fun stallRoundsRetryThenReopenThenGiveUp() {
        // Round 1 retries stream-on, round 3 reopens and round 4 gives up; with false as the
        // second argument the policy gives up even in round 1.
        assertEquals(Action.RETRY_STREAM_ON, StallPolicy.actionFor(1, true))
        assertEquals(Action.REOPEN, StallPolicy.actionFor(3, true))
        assertEquals(Action.GIVE_UP, StallPolicy.actionFor(4, true))
        assertEquals(Action.GIVE_UP, StallPolicy.actionFor(1, false))
    }

    @Test
    fun autoResumeOnlyAfterDetachOrLossWithinTheWindow() {
        // The window is inclusive: exactly WINDOW_MS after the event still resumes.
        assertTrue(AutoResume.shouldResume("detach", 1000, 1000 + AutoResume.WINDOW_MS))
        // One millisecond past the window is refused, even after a loss.
        assertFalse(AutoResume.shouldResume("lost", 1000, 1001 + AutoResume.WINDOW_MS))
        // Any other reason never resumes, even though only 1000 ms have passed.
        assertFalse(AutoResume.shouldResume("user", 1000, 2000))
        // A start time of 0 is refused even 10 ms later.
        assertFalse(AutoResume.shouldResume("detach", 0, 10))
    }

    @Test
    fun syncBatchSkipsSyncedAndExcludedOldestFirst() {
        val c = listOf(SyncMath.Candidate("B.jpg", 2), SyncMath.Candidate("a.jpg", 1),
            SyncMath.Candidate("c.JPG", 3), SyncMath.Candidate("B.jpg", 9), SyncMath.Candidate("d.jpg", 4))
        // "d.jpg" is already synced and "c.JPG" is excluded by the stem "c", so the oldest left is
        // "a.jpg" (1); maxBatch = 1 keeps only that file, and the expected 2 matches the two
        // "B.jpg" entries left out of the batch.
        assertEquals(SyncMath.Batch(listOf("a.jpg"), 2),
            SyncMath.selectBatch(c, setOf("d.jpg"), setOf("c"), maxBatch = 1))
    }
}
