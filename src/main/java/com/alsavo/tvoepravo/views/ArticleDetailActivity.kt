/*
 * Shows one article taken from the intent: its image, title and date, with the description
 * rendered as HTML in a WebView. A bottom bar dials the hotline, shares the article and toggles it
 * as a favorite. The companion builds the intent that the lazy properties read back. onCreate sets
 * the layout before any view lookup and then fills the views. Top-level helpers wrap bare HTML
 * with a styled head, turn blockquotes into collapsible sections and show short toasts from a
 * Context or Fragment.
 */
package com.alsavo.tvoepravo.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment

import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Article
import com.alsavo.tvoepravo.data.models._toCreatedAt
import com.alsavo.tvoepravo.views.home.OnLinkListener
import com.alsavo.tvoepravo.views.home._gotoUrl
import com.alsavo.tvoepravo.views.home._load
import com.alsavo.tvoepravo.views.hotline._getHtml
import com.google.android.material.bottomnavigation.BottomNavigationView

class ArticleDetailActivity : BaseActivity(), OnLinkListener {

    /**
     * Both extras are read on first access, so a missing id throws through !!, and the cast relies
     * on getIntent having stored the article.
     */
    private val articleId: String by lazy { intent.getStringExtra(EXTRA_ARTICLE_ID)!! }
    private val article: Article by lazy { intent.getSerializableExtra(EXTRA_ARTICLE) as Article }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_detail)
        initListeners()
        initBottomNavigationView()
        initWebView()
        showArticle(article)
    }

    private fun showArticle(article: Article) {
        findViewById<ImageView>(R.id.ivPicture)._load(article.image)
        findViewById<TextView>(R.id.tvTitle).text = article.title
        findViewById<TextView>(R.id.tvCreatedAt).text = article.createdAt._toCreatedAt()
        // The head is added first so _addBlockquoteIfNeed finds a <head> and </body> to put its
        // styles and script into; without them those replacements match nothing.
        showHtml(article.description._htmlAddhead()._addBlockquoteIfNeed(this))
    }

    private fun showHtml(html: String) {
        // The HTML goes in as UTF-8 text with empty base and history URLs.
        findViewById<WebView>(R.id.webView).loadDataWithBaseURL("", html, "text/html", "UTF-8", "")
    }

    private fun initWebView() {

        // JavaScript is on so the collapsible-section script from _addBlockquoteIfNeed can run,
        // and link taps go to ArticleWebViewClient with this activity as its listener.
        findViewById<WebView>(R.id.webView).settings.apply {
            setAppCacheEnabled(true)
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
        }
        findViewById<WebView>(R.id.webView).webViewClient = ArticleWebViewClient(this)

    }

    private fun initBottomNavigationView() {
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).apply {
            // The bar opens on favorites only when this id is already stored as a favorite,
            // otherwise on the placeholder item.
            selectedItemId = if (dataManager.isFavoriteArticle(articleId))  R.id.favorites else R.id.disabled
        }
        // Returning true keeps the tapped item selected, and returning false leaves the highlight
        // where it was, as hotline and share do.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.disabled -> true
                R.id.hotline -> {
                    // Takes the data of the first phone contact for the current segment, if there
                    // is one.
                    val number = dataManager.getContacts(dataManager.segmentId, "phone").firstOrNull()?.data
                    // Fall back to the default hotline number when no phone contact is set
                    gotoDial(if (number.isNullOrBlank()) "0 800 000 000" else number)
                    false
                }
                R.id.share -> {
                    gotoShare(
                        _getHtml("${article.title}<br><br>${article.description}<br><br>${this@ArticleDetailActivity.getString(R.string.action_share_information)}")
                    )
                    false
                }
                R.id.favorites -> {
                    // Flips the stored flag. When it was set, selection moves back to disabled and
                    // false is returned; when it was not, true is returned and favorites stays
                    // highlighted.
                    val isFavorite = dataManager.isFavoriteArticle(articleId)
                    dataManager.setFavoriteArticle(articleId, !isFavorite)
                    if (isFavorite)
                        (findViewById<BottomNavigationView>(R.id.bottomNavigationView)).selectedItemId = R.id.disabled
                    !isFavorite
                }
                else -> {
                    // Any other item only shows the in-development toast.
                    toastFunctionInDevelopment()
                    false
                }
            }
        }
    }

    override fun onGotoUrl(url: String) {
        _gotoUrl(url)
    }

    /**
     * Category and page links do nothing on this screen; only onGotoUrl opens anything.
     */
    override fun onGotoLevel(categoryId: String) {}

    override fun onGotoPage(pageId: String) {}


    companion object {
        private const val EXTRA_ARTICLE_ID = "EXTRA_ARTICLE_ID"
        private const val EXTRA_ARTICLE = "EXTRA_ARTICLE"

        /**
         * The id travels next to the article because the favorite checks read articleId, not the
         * article.
         */
        fun getIntent(context: Context, articleId: String, article: Article): Intent {
            val intent = Intent(context, ArticleDetailActivity::class.java)
            intent.putExtra(EXTRA_ARTICLE_ID, articleId)
            intent.putExtra(EXTRA_ARTICLE, article)
            return intent
        }
    }

}

/**
 * Returns the text unchanged if it already has a <head> in any letter case. Otherwise it wraps the
 * text in a body after a style block that colors redirect page and category links and adds
 * generated content after them.
 */
fun String._htmlAddhead(): String {
    if (contains("<head>", true)) return this
    return "<head><style>\n" +
            "a[href^=\"redirect://page\"] {\n color: #008000 !important;\n}\n" +
            "a[href^=\"redirect://category\"] {\n color: #800000 !important;\n}\n" +
            "a[href^=\"redirect://category\"]:after, a[href^=\"redirect://page\"]:after {\n" +
            "content: '\\25BA'; display:inline-block; margin-left: 5px;\n" +
            "}\n</style></head><body>$this</body>"
}

// Turns blockquotes into collapsible sections with a toggle script
fun String._addBlockquoteIfNeed(context: Context): String {
    // Text with no blockquote, in any letter case, comes back unchanged.
    if (indexOf("blockquote", ignoreCase = true) != -1) {

        // The collapse string labels an active button and the expand string a closed one.
        val more = context.getString(R.string.collapse)
        val less = context.getString(R.string.expand)

        // Inline styles are stripped from blockquote tags first so the plain replace below matches
        // each opening tag. Each blockquote becomes a button followed by a div with zero
        // max-height. The script added after the body toggles that height between none and the
        // div's scroll height when the button is clicked.
        return replace(Regex("<blockquote style=\".*?\">"), "<blockquote>")
                .replace("<head>",
                        "<head> \n" +
                                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
                                "<style>" +
                                ".collapsible {background-color: #777;color: white;cursor: pointer;padding: 10px;width: 100%;" +
                                "border: none;text-align: left;outline: none;font-size: 15px;}" +
                                ".collapsible:after {content: '$less';color: white;font-weight: bold;float: right;margin-left: 5px;}" +
                                ".active:after {content: '$more';}" +
                                ".content {padding: 0 10px;max-height: 0;overflow: hidden;transition: max-height 0.2s ease-out;background-color: #f1f1f1;}" +
                                "</style>\n",
                        true)
                .replace("<blockquote>", "<button class=\"collapsible\"> </button><div class=\"content\"><p>", true)
                .replace("</blockquote>", "</p></div>", true)
                .replace("</body>", "</body>\n" +
                        "<script>\n" +
                        "  var coll = document.getElementsByClassName(\"collapsible\");\n" +
                        "  var i;\n" +
                        "  for (i = 0; i < coll.length; i++) {\n" +
                        "    coll[i].addEventListener(\"click\", \n" +
                        "    function() {\n" +
                        "      this.classList.toggle(\"active\");\n" +
                        "      var content = this.nextElementSibling;\n" +
                        "      if (content.style.maxHeight) {\n" +
                        "        content.style.maxHeight = null;\n" +
                        "      } \n" +
                        "      else {\n" +
                        "        content.style.maxHeight = content.scrollHeight + \"px\";\n" +
                        "      }\n" +
                        "    });\n" +
                        "  }\n" +
                        "</script>", true)

    }
    return this
}

/**
 * Shows a short toast from a raw string; the overload below takes a string resource id.
 */
fun Context.toast(string: String) {
    Toast.makeText(this, string, Toast.LENGTH_SHORT).show()
}

fun Context.toast(id: Int) {
    Toast.makeText(this, id, Toast.LENGTH_SHORT).show()
}

/**
 * Shows a fixed English placeholder message.
 */
fun Context.toastFunctionInDevelopment() {
    toast("Function in development.")
}

fun Fragment.toast(string: String) {
    // A fragment with no context shows nothing instead of failing.
    val context = context ?: return
    context.toast(string)
}

fun Fragment.toast(id: Int) {
    val context = context ?: return
    context.toast(id)
}

fun Fragment.toastFunctionInDevelopment() {
    toast("Function in development.")
}
