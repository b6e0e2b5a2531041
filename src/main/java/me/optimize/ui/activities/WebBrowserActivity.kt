/*
 * Opens a URL passed in the intent inside a WebView, with JavaScript and third-party cookies
 * enabled. LoggingWebViewClient logs each page start, finish and error, and hides the loading
 * indicator when a page finishes. Each opened link is reported to analytics, and the home button
 * closes the screen.
 */
package me.optimize.ui.activities

import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import app.tracking.AnalyticsTracker
import base.BaseActivity
import me.optimize.R
import logging.Logger

class WebBrowserActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_browser)

        // A missing URL extra becomes an empty string, so url is never null below. A missing title
        // falls back to "Web".
        val url = intent.getStringExtra(INTENT_EXTRA_URL).orEmpty()
        val title = intent.getStringExtra(INTENT_EXTRA_TITLE) ?: "Web"

        if (url.isBlank()) {
            finish()
        }

        setStyledTitle(title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f
        val webView = findViewById<WebView>(R.id.webView)

        val loadingView = findViewById<ProgressBar>(R.id.loadingView)
        // The client receives the progress bar so it can hide it once the page finishes.
        webView.webViewClient = LoggingWebViewClient(loadingView)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // Third-party cookies are accepted per WebView, so this setting covers only this view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.loadUrl(url)
        AnalyticsTracker.sharedInstance
                .track(AnalyticsTracker.AnalyticsEvent.LinkExternal(url))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only onPageFinished touches the progress bar. The start and error callbacks just log.
     */
    class LoggingWebViewClient(private val progressBar: ProgressBar) : WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Logger.info("WebView finished loading $url")
            progressBar.visibility = View.GONE
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Logger.info("WebView started loading $url")
        }

        override fun onReceivedError(view: WebView?,
                                     request: WebResourceRequest?,
                                     error: WebResourceError?) {

            super.onReceivedError(view, request, error)
            Logger.error("WebView failed loading $request: $error")
        }
    }

    companion object {
        /**
         * Keys for the extras that callers use to pass the URL and the title.
         */
        const val INTENT_EXTRA_URL = "url"
        const val INTENT_EXTRA_TITLE = "title"
    }
}
