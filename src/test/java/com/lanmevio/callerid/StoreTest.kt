/*
 * Checks each piece of state that Store keeps in the "callerid" preferences, through Store alone.
 */
package com.lanmevio.callerid

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val c = RuntimeEnvironment.getApplication()
    /**
     * Builds a pending-end value whose "at" lies ago ms before now, and that age decides whether
     * takePendingEnd returns it.
     */
    private fun pendAt(ago: Long) = """{"at":${System.currentTimeMillis() - ago}}"""

    @Test
    fun clearForgetsTheAccountAndSkipFlagOnly() {
        Store.save(c, "t0k", "Ann")
        assertEquals("t0k", Store.token(c)); assertEquals("Ann", Store.name(c))
        Store.setSkipSetup(c, true); Store.log(c, "hi"); Store.setPendingEnd(c, pendAt(0))
        Store.setRecSince(c, 5); Store.setAskedExtra(c)
        // clear drops token, name and skip flag, but the log, the rec-since mark, the asked-extra
        // flag and any pending end all survive it.
        Store.clear(c)
        assertNull(Store.token(c)); assertNull(Store.name(c)); assertFalse(Store.skipSetup(c))
        assertTrue(Store.logText(c).endsWith("  hi")); assertEquals(5L, Store.recSince(c))
        assertTrue(Store.askedExtra(c)); assertTrue(Store.takePendingEnd(c) != null)
    }

    @Test
    fun skipSetupTurnsOnAndOff() {
        assertFalse(Store.skipSetup(c))
        Store.setSkipSetup(c, true); assertTrue(Store.skipSetup(c))
        Store.setSkipSetup(c, false); assertFalse(Store.skipSetup(c))
    }

    @Test
    fun logStampsEachLineAndKeepsTheLastTen() {
        for (i in 1..12) Store.log(c, "m$i")
        val lines = Store.logText(c).lines()
        // Twelve writes leave m3 to m12, as only the last ten lines are kept, each a stamp, two
        // spaces and then the text.
        assertEquals((3..12).map { "m$it" }, lines.map { it.substringAfter("  ") })
        // The stamp is a two-digit day, a three-letter month and a 24-hour time with seconds.
        assertTrue(lines[0], lines[0].matches(Regex("\\d\\d [A-Z][a-z]{2} \\d\\d:\\d\\d:\\d\\d  m3")))
    }

    @Test
    fun pendingEndIsTakenOnceAndDroppedWhenStaleOrBroken() {
        // Fourteen minutes old still counts as fresh, while fifteen minutes below is stale, so the
        // cut-off lies between them.
        val fresh = pendAt(14 * 60_000L)
        Store.setPendingEnd(c, fresh)
        // Taking the value also clears it, so a second take gets null.
        assertEquals(fresh, Store.takePendingEnd(c)); assertNull(Store.takePendingEnd(c))
        // A stale, "at"-less or non-JSON value gives null and is also deleted from the "pend" key
        // rather than left in place.
        for (bad in listOf(pendAt(15 * 60_000L), "{}", "not json")) {
            Store.setPendingEnd(c, bad)
            assertNull(bad, Store.takePendingEnd(c))
            assertFalse(bad, c.getSharedPreferences("callerid", Context.MODE_PRIVATE).contains("pend"))
        }
    }

    @Test
    fun recSinceOnlyMovesForward() {
        // Equal and smaller values are ignored, so the stored mark is the largest value set so
        // far.
        Store.setRecSince(c, 100); Store.setRecSince(c, 100); Store.setRecSince(c, 50)
        assertEquals(100L, Store.recSince(c))
        Store.setRecSince(c, 200); assertEquals(200L, Store.recSince(c))
    }

    @Test
    fun askedExtraIsSetOnce() {
        assertFalse(Store.askedExtra(c)); Store.setAskedExtra(c); assertTrue(Store.askedExtra(c))
    }
}
