/*
 * Follows one news article from the list into ArticleDetailActivity and through its bottom bar.
 * The list is expected newest first. Robolectric only records the intent from a row tap, so the
 * test replays it into buildActivity to get the detail screen. The checks then cover the HTML
 * handed to the WebView, toggling the favourite, sharing plain text, dialling a hotline that
 * depends on the active segment, and passing outside links on to a browser.
 */
package com.alsavo.tvoepravo.cabinet

import com.alsavo.tvoepravo.*
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.AppTest
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.views.ArticleDetailActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NewsTest : AppTest() {
    @Test
    fun articlesNewestFirstOpenDetailWithHtmlFavouriteShareDialAndLinks() {
        val main = mainOn(R.id.news)
        val rv = main.screen.requireView().list(R.id.rvArticles)
        assertEquals(listOf("Права споживача під час онлайн-покупок", "Компенсація за розміщення переселенців",
            "Змінено порядок виплати допомоги ветеранам"), rv.texts(R.id.tvTitle))
        rv.click(2)
        val intent = shadowOf(main).nextStartedActivity
        val detail = Robolectric.buildActivity(ArticleDetailActivity::class.java, intent).setup().get()
        assertEquals("Змінено порядок виплати допомоги ветеранам", detail.findViewById<TextView>(R.id.tvTitle).text)
        val web = detail.findViewById<WebView>(R.id.webView)
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        // The loaded page is expected to turn content into collapsible button and div pairs, embed
        // its own script and style, and drop blockquote tags.
        assertTrue(html.contains("<button class=\"collapsible\"> </button><div class=\"content\"><p>Подавати нову заяву"))
        assertTrue(html.contains("<script>") && html.contains("<style>") && !html.contains("<blockquote>"))

        val bar = detail.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        bar.selectedItemId = R.id.favorites
        assertTrue(App.dataManager.isFavoriteArticle("1"))
        assertEquals(R.id.favorites, bar.selectedItemId)
        // Selecting the same item a second time toggles the favourite off, and the bar is expected
        // to fall back to the disabled item.
        bar.selectedItemId = R.id.favorites
        assertFalse(App.dataManager.isFavoriteArticle("1"))
        assertEquals(R.id.disabled, bar.selectedItemId)

        bar.selectedItemId = R.id.share
        val share = shadowOf(detail).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Змінено порядок") && text.contains("Пенсійний фонд") && !text.contains("<p>"))

        handle(Intent.ACTION_DIAL, "tel")
        bar.selectedItemId = R.id.hotline
        assertEquals("0 800 000 000", shadowOf(detail).nextStartedActivity.data!!.schemeSpecificPart)
        // Before this test sets a segment the tap dials 0 800 000 000. After setActiveSegment with
        // the third segment, the same tap dials 0 800 309 113.
        App.dataManager.setActiveSegment(App.dataManager.getSegments()[2])
        bar.selectedItemId = R.id.hotline
        assertEquals("0 800 309 113", shadowOf(detail).nextStartedActivity.data!!.schemeSpecificPart)
        assertEquals(R.id.disabled, bar.selectedItemId)

        handle(Intent.ACTION_VIEW, "https")
        // A link clicked inside the article is expected to leave the WebView and start an
        // ACTION_VIEW activity carrying the same URL.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://zakon.rada.gov.ua/x")
        assertEquals("https://zakon.rada.gov.ua/x", shadowOf(detail).nextStartedActivity.data.toString())
    }
}
