/*
 * Starts the launcher screen as the launcher and the caller card do, and checks the page its
 * WebView loads.
 */
package com.lanmevio.callerid

import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Reads the URL last passed to loadUrl on the screen's WebView, found as the first child of
     * the content view, since MainActivity sets the WebView itself as the content.
     */
    private fun url(a: MainActivity) =
        shadowOf(a.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView).lastLoadedUrl

    @Test
    fun opensTheGoPageAndLaterOnesInTheSameScreen() {
        val ctx = RuntimeEnvironment.getApplication()
        val go = Intent(ctx, MainActivity::class.java).putExtra("go", "dealer/7")
        val c = Robolectric.buildActivity(MainActivity::class.java, go).setup()
        val a = c.get()
        println("MainActivity loaded " + url(a))
        assertEquals("https://erp.server.example/dds/dealer/7", url(a))
        c.newIntent(Intent(ctx, MainActivity::class.java).putExtra("go", "dealer/9"))
        // newIntent goes through onNewIntent, and assertSame shows no second activity was made for
        // the later tap.
        assertSame(a, c.get())
        assertEquals("https://erp.server.example/dds/dealer/9", url(a))
    }

    @Test
    fun plainLaunchOpensTheStartPage() {
        val launch = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("com.lanmevio.callerid")!!
        val a = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // The launcher intent has no "go" extra, so only the slash follows SERVER_URL.
        assertEquals("https://erp.server.example/dds/", url(a))
    }
}
