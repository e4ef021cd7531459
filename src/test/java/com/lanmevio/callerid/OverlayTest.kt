/*
 * Drives the caller card through Overlay's public calls and its real touch listener, reading the
 * windows back from Robolectric's window manager.
 */
package com.lanmevio.callerid

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The open_url host differs from the server in MainActivityTest, and the tap test expects only
     * the "dealer/7" path to reach the "go" extra.
     */
    private val caller = """{"name":"Ann Lee","phone":"555 0100","depot":"North depot",
        "dealer":"Lee Motors","stage":"Quote","last_call":"2 days ago","last_call_tone":"ok",
        "open_url":"https://erp.acme.example/dds/dealer/7"}"""

    /**
     * Runs main-looper work queued up to one second ahead, so posted or delayed steps such as a
     * thrown card's removal finish before the checks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /**
     * Lists every view added through Robolectric's window manager, that is the overlay windows the
     * app has open.
     */
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
    /**
     * Fails unless exactly one window exists, then returns the first child of its root, which the
     * helpers below treat as a card made only of TextViews.
     */
    private fun show(json: String): ViewGroup {
        Overlay.show(app, JSONObject(json)); idle()
        return (windows().single() as ViewGroup).getChildAt(0) as ViewGroup
    }
    private fun rows(card: ViewGroup) =
        (0 until card.childCount).map { (card.getChildAt(it) as TextView).text.toString() }
    /**
     * The last row is the last-call pill, and its text colour follows last_call_tone.
     */
    private fun chipColor(card: ViewGroup) =
        (card.getChildAt(card.childCount - 1) as TextView).currentTextColor
    /**
     * Every event has y 100 and downTime 0, so the ms values alone set the time gaps between a
     * gesture's events.
     */
    private fun touch(v: View, action: Int, x: Float, ms: Long) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, ms, action, x, 100f, 0))

    /**
     * Hiding after each test lets the next one start with no window, which show() needs for its
     * single() check.
     */
    @After fun tearDown() { Overlay.hide(app); idle() }

    @Test
    fun showAddsOneTopOverlayWindowWithTheCallersRows() {
        val card = show(caller)
        val lp = windows().single().layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type)
        assertEquals(Gravity.TOP, lp.gravity)
        // Name and phone share one row, with the phone in brackets after two spaces, while stage
        // and last call get labels.
        assertEquals(listOf("Ann Lee  (555 0100)", "North depot", "Lee Motors", "Stage: Quote",
            "Last call: 2 days ago"), rows(card))
        // The "ok" tone gives a green pill.
        assertEquals(Color.parseColor("#1B8A3A"), chipColor(card))
    }

    @Test
    fun lastCallToneSetsThePillColourAndFallsBackToGrey() {
        // A tone the card does not know, such as "late", falls back to the same grey as a card
        // with no tone at all.
        for ((tone, colour) in listOf("neutral" to "#C75F00", "bad" to "#C92A2A", "late" to "#555555"))
            assertEquals(Color.parseColor(colour),
                chipColor(show("""{"name":"A","last_call":"today","last_call_tone":"$tone"}""")))
    }

    @Test
    fun secondShowReplacesTheCardAndBlankFieldsLeaveNoRow() {
        show(caller)
        // Blank or spaces-only phone, depot and stage give no row and no brackets, and a missing
        // dealer gives no row.
        val card = show("""{"name":"Bo","phone":" ","depot":"","stage":"  ","last_call":"today"}""")
        // A second show swaps the card rather than adding a second window.
        assertEquals(1, windows().size)
        assertEquals(listOf("Bo", "Last call: today"), rows(card))
        assertEquals(Color.parseColor("#555555"), chipColor(card))
    }

    @Test
    fun hideRemovesTheWindowAndASecondHideDoesNothing() {
        show(caller)
        Overlay.hide(app); idle()
        assertTrue(windows().isEmpty())
        // A hide with no card shown must neither throw nor change the windows.
        Overlay.hide(app); idle()
        assertTrue(windows().isEmpty())
    }

    @Test
    fun tapOpensTheDealersPageAndRemovesTheCard() {
        val card = show(caller)
        // A 2-pixel move over 80 ms counts as a tap, not a drag, and the card goes without any
        // idle.
        touch(card, MotionEvent.ACTION_DOWN, 100f, 0); touch(card, MotionEvent.ACTION_UP, 102f, 80)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // SINGLE_TOP lets a later tap reach an open MainActivity through onNewIntent, which
        // MainActivityTest checks.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP, started.flags)
        assertEquals("dealer/7", started.getStringExtra("go"))
        assertTrue(windows().isEmpty())

        // An empty open_url still starts MainActivity, but with no "go" extra, so it opens the
        // start page.
        val blank = show("""{"name":"Bo","open_url":""}""")
        touch(blank, MotionEvent.ACTION_DOWN, 100f, 0); touch(blank, MotionEvent.ACTION_UP, 100f, 80)
        assertFalse(shadowOf(app).nextStartedActivity.hasExtra("go"))
    }

    @Test
    fun longDragThrowsTheCardAwayAndAShortSlowOneSnapsBack() {
        val card = show(caller)
        // After show and idle the card has a measured width, so the drags below are set as
        // fractions of it.
        val w = card.width.toFloat()
        assertTrue(w > 0)
        touch(card, MotionEvent.ACTION_DOWN, 10f, 0)
        touch(card, MotionEvent.ACTION_MOVE, 10f + w * 0.1f, 500)
        // A fifth of the width over one second is neither far nor fast enough, so the card returns
        // to no offset and full opacity, and nothing opens.
        touch(card, MotionEvent.ACTION_UP, 10f + w * 0.2f, 1000); idle()
        assertEquals(0f, card.translationX); assertEquals(1f, card.alpha)
        assertEquals(1, windows().size)
        assertNull(shadowOf(app).nextStartedActivity)

        touch(card, MotionEvent.ACTION_DOWN, 10f, 2000)
        touch(card, MotionEvent.ACTION_MOVE, 10f + w * 0.2f, 2500)
        // Two fifths of the width over the same second throws the card off.
        touch(card, MotionEvent.ACTION_UP, 10f + w * 0.4f, 3000)
        // The window stays until the looper runs, so the removal is posted rather than done at
        // once.
        assertEquals(1, windows().size)
        idle()
        assertTrue(windows().isEmpty())
    }
}
