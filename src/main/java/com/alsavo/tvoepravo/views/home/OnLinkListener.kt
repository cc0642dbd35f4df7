/*
 * Callbacks that MyWebViewClient calls for page, category and external links.
 */
package com.alsavo.tvoepravo.views.home

interface OnLinkListener {

    fun onGotoPage(pageId: String)

    fun onGotoLevel(categoryId: String)

    fun onGotoUrl(url: String)
}
