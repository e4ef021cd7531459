/*
 * The app's screen: the DDS web app in a WebView built in code. It opens SERVER_URL plus the
 * intent's "go" path, so the caller card's tap lands on the dealer's page and a plain launch on
 * the start page. The card starts it SINGLE_TOP, so a later tap arrives in onNewIntent and loads
 * its page in the running screen.
 */
package com.lanmevio.callerid

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this).apply {
            // The DDS web app needs JavaScript.
            settings.javaScriptEnabled = true
            // A plain client keeps links inside the app instead of handing them to a browser.
            webViewClient = WebViewClient()
        }
        setContentView(web)
        open(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        open(intent)
    }

    // A missing "go" opens the web app's start page.
    private fun open(i: Intent) = web.loadUrl(BuildConfig.SERVER_URL + "/" + (i.getStringExtra("go") ?: ""))
}
