/*
 * Shows one Page: its title, a header image and its HTML description in a WebView, with a bottom
 * bar to mark it as a favorite, share it or call a hotline. The Page travels in the fragment
 * arguments, put there by getBundle and read lazily on first use. onViewCreated sets up listeners,
 * the bottom bar and WebView settings before rendering. Link taps come back through the
 * OnLinkListener callbacks, since the fragment hands itself to its web view client; they open
 * another page, a category level or an external URL.
 */
package com.alsavo.tvoepravo.views.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Page
import com.alsavo.tvoepravo.views.BaseFragment
import com.alsavo.tvoepravo.views.StoresActivity
import com.alsavo.tvoepravo.views.hotline._getHtml
import com.alsavo.tvoepravo.views.profile._gotoUrl
import com.alsavo.tvoepravo.views.profile._setVisible
import com.alsavo.tvoepravo.views.toast
import com.alsavo.tvoepravo.views.toastFunctionInDevelopment
import com.alsavo.tvoepravo.views._addBlockquoteIfNeed
import com.alsavo.tvoepravo.views._htmlAddhead
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.android.synthetic.main.fragment_page_detail.*

class PageDetail : BaseFragment(), OnLinkListener {

    companion object {
        /**
         * getBundle and the lazy page must use this same key.
         */
        private const val EXTRA_PAGE = "EXTRA_PAGE"

        fun getBundle(page: Page): Bundle = bundleOf(EXTRA_PAGE to page)
    }

    // If the arguments hold no Page, this cast throws, so the fragment should be created with
    // getBundle.
    private val page by lazy { arguments?.getSerializable(EXTRA_PAGE) as Page }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_page_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListeners()
        initBottomNavigationView()
        // Settings and the client are applied here, before showPage loads content.
        initWebView()
        showPage(page)
    }

    fun initListeners() {
        // The files icon appears only when the data manager has files for this page.
        ivFiles._setVisible(dataManager.getFilesByPageId(page.id).isNotEmpty())
        ivFiles.setOnClickListener { gotoFiles(page) }
        ivFind.setOnClickListener { findNavController().navigate(R.id.search) }
    }

    private fun gotoFiles(page: Page) {
        context?.let { context ->
            startActivity(StoresActivity.getIntent(context, page))
        }
    }

    private fun showPage(page: Page) {
        // Does nothing while the fragment has no context.
        context?.let { context ->
            tvTitle.text = page.title
            // The head is added and a blockquote wrapper applied only where needed, before
            // loading.
            showHtml(page.description._htmlAddhead()._addBlockquoteIfNeed(context))
            ivHeader._load(dataManager.category?.image)
            App.logPageSelectContent(page)
        }
    }

    private fun showHtml(html: String) {
        // The base URL and history URL are both empty strings.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "")
    }

    private fun initWebView() {
        webView.settings.apply {
            setAppCacheEnabled(true)
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
        }
        webView.webViewClient = MyWebViewClient(this)
    }

    private fun initBottomNavigationView() {
        context?.let { context ->
            val pageId = page.id
            // The placeholder item R.id.disabled stands for "not a favorite", so the bar reflects
            // the stored state.
            bottomNavigationView.selectedItemId =
                    if (dataManager.isFavoritePage(pageId)) R.id.favorites else R.id.disabled
            bottomNavigationView.setOnNavigationItemSelectedListener {
                when (it.itemId) {
                    // Returning true keeps the placeholder selected.
                    R.id.disabled -> true
                    R.id.favorites -> {
                        // This toggles the stored state. If the page was a favorite, it becomes
                        // false, the placeholder is reselected and the handler returns false;
                        // otherwise it becomes true and favorites stays selected.
                        val selectedItem = dataManager.isFavoritePage(pageId)
                        dataManager.setFavoritePage(pageId, !selectedItem)
                        // Removing from favorites moves the selection back to the placeholder item
                        if (selectedItem) {
                            bottomNavigationView.selectedItemId = R.id.disabled
                            false
                        } else true
                    }
                    R.id.share -> {
                        // The text is the title, two breaks, the description and the share string,
                        // turned into Spanned and sent as plain text.
                        gotoShare(context._getHtml(page.title + "<br><br>" + page.description + getString(R.string.action_share_information)))
                        false
                    }
                    R.id.hotline -> {
                        // Takes the first phone contact for the page's segment and skips a blank
                        // one, falling back to the fixed number. Returning false keeps the item
                        // unselected.
                        gotoDial(dataManager.getContacts(page.segmentId, "phone").firstOrNull()?.data?.takeIf { phone -> phone.isNotBlank() } ?: "0 800 309 111")
                        false
                    }
                    else -> {
                        toastFunctionInDevelopment()
                        false
                    }
                }
            }
        }
    }

    override fun onGotoPage(pageId: String) {
        context?.let {
            // Opens the linked page as a new PageDetail through the page-to-page action.
            val page = dataManager.getPage(pageId)
            findNavController().navigate(R.id.action_page_to_page, PageDetail.getBundle(page))
        }
    }

    override fun onGotoLevel(categoryId: String) {
        context?.let {
            val category = dataManager.getCategory(categoryId)
            // Segment 3 leads to Level3, others to Level2. In both cases a category from another
            // segment only shows a toast.
            if (dataManager.isSegment3()) {
                if (category.segmentId != dataManager.segmentId) toast(R.string.toast_fail_redirect)
                else
                    findNavController().navigate(R.id.action_page_to_level3, Level3.getBundle(category))
            } else {
                if (category.segmentId != dataManager.segmentId) toast(R.string.toast_fail_redirect)
                else findNavController().navigate(R.id.action_page_to_level2, Level2.getBundle(category))
            }
        }
    }

    override fun onGotoUrl(url: String) {
        _gotoUrl(url)
    }

    fun gotoShare(spanned: Spanned) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        intent.putExtra(Intent.EXTRA_TEXT, spanned.toString())
        startActivity(Intent.createChooser(intent, getString(R.string.t_share)))
    }

}

/**
 * The intent starts only if some activity resolves it; otherwise nothing happens.
 */
fun Activity._gotoUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(url)
    packageManager?.let {
        if (intent.resolveActivity(it) != null)
            startActivity(intent)
    }
}

/**
 * Returns the text after the first "=": "id=42" gives "42", and text with no "=" gives null.
 */
fun String?._getPageId(): String? = this?.split("=")?.getOrNull(1)

fun String?._getCategoryId(): String? = this?.split("=")?.getOrNull(1)
