/*
 * Routes every link navigation inside a WebView to a listener instead of letting the WebView load
 * it: both shouldOverrideUrlLoading overloads reduce their argument to a URL string and go through
 * shouldOverride.
 */
package com.alsavo.tvoepravo.views

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.views.home.OnLinkListener

class ArticleWebViewClient(val onLinkListener: OnLinkListener) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = shouldOverride(view, url)

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = shouldOverride(view, request?.url?.toString())

    private fun shouldOverride(view: WebView?, url: String?): Boolean {
        if (url != null) {
            App.logAppRedirect()
            onLinkListener.onGotoUrl(url)
        }

        // Returning true even for a null URL means the WebView never follows any link by itself.
        return true
    }
}
