package com.alsavo.tvoepravo.views.home

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alsavo.tvoepravo.App

class MyWebViewClient(val onLinkListener: OnLinkListener): WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return shouldOverride(view, url)
    }

    // Internal redirect:// links open app screens, any other link is handed over as an external URL
    private fun shouldOverride(view: WebView?, url: String?) : Boolean{
        // A null URL, including a null request, lets the WebView load normally.
        if(url == null) return false

        when{
            url.contains("redirect://page") -> {
                val pageId = url._getPageId()
                if(pageId != null){
                    onLinkListener.onGotoPage(pageId)
                    return true
                }
            }

            url.contains("redirect://category") -> {
                val categoryId = url._getCategoryId()
                if(categoryId != null){
                    onLinkListener.onGotoLevel(categoryId)
                    return true
                }
            }

            else -> {
                onLinkListener.onGotoUrl(url)
                App.logAppRedirect()
                return true
            }
        }

        return false
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return shouldOverride(view, request?.url?.toString())
    }
}
