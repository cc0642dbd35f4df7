/*
 * Exercises browsing the content tree in MainActivity: segments, category levels, pages, in-page
 * links and the page's bottom-bar actions. The main helper can sync first, builds the activity
 * from a given intent and keeps its controller in started for lifecycle calls. go taps a row and
 * waits for the expected destination. openPage and link build on these to land on a page and to
 * simulate a WebView link click.
 */
package com.alsavo.tvoepravo.content

import com.alsavo.tvoepravo.*
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.AppTest
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.views.MainActivity
import com.alsavo.tvoepravo.views.StoresActivity
import com.alsavo.tvoepravo.views.home.PageDetail
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class BrowseTest : AppTest() {
    private lateinit var started: ActivityController<MainActivity>

    /**
     * Pass sync as false when the caller already synced in order to build the launch intent from
     * stored data, as the category deep-link test does.
     */
    private fun main(intent: Intent = Intent(app, MainActivity::class.java), sync: Boolean = true): MainActivity {
        if (sync) sync()
        started = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return started.get()
    }

    /**
     * Uses waitFor to poll until the destination matches, so callers can read the new screen's
     * views straight after.
     */
    private fun MainActivity.go(list: Int, row: Int, to: Int) {
        view.list(list).click(row)
        waitFor { nav.currentDestination?.id == to }
    }

    private val MainActivity.header get() = view.findViewById<TextView>(R.id.tvHeader).text.toString()

    @Test
    fun choosingASegmentMakesItActiveAndOpensItsLevel1() {
        val main = main()
        assertEquals(listOf("Ветеранам", "Переселенцям", "Споживачам"), main.view.list(R.id.rvSegments).texts(R.id.segment_text))
        main.go(R.id.rvSegments, 1, R.id.level1)
        assertEquals("2", App.dataManager.segment!!.id)
        assertTrue(App.dataManager.isSegment2())
        assertEquals("Переселенцям", main.header)
        assertEquals(listOf("Житло", "Реєстрація місця проживання"), main.view.list(R.id.rvItems).texts(R.id.tvTitle))
        // After a pause and resume with the second segment active, the news item is expected to be
        // hidden from the bottom bar.
        started.pause().resume()
        val menu = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu
        assertFalse(menu.findItem(R.id.news).isVisible)
    }

    @Test
    fun categoryExtraDeepLinksToLevel2() {
        sync()
        // The extra carries category 1 taken from the synced store. With it, picking the first
        // segment is expected to open level2 for that category, and going back is expected to land
        // on level1.
        val main = main(Intent(app, MainActivity::class.java).putExtra("category", App.dataManager.getCategory("1")), false)
        main.go(R.id.rvSegments, 0, R.id.level2)
        assertEquals("Соціальні гарантії", main.header)
        main.nav.popBackStack()
        idle()
        assertEquals(R.id.level1, main.nav.currentDestination!!.id)
    }

    @Test
    fun browsingGoesByParentOrLeafDownToThePage() {
        val main = main()
        main.go(R.id.rvSegments, 0, R.id.level1)
        // Row 1 is expected to jump straight to level3, whereas row 0 further down passes through
        // level2 and then level3.
        main.go(R.id.rvItems, 1, R.id.level3)
        assertEquals("Документи", main.header)
        main.nav.popBackStack()
        waitFor { main.nav.currentDestination?.id == R.id.level1 }
        main.go(R.id.rvItems, 0, R.id.level2)
        assertEquals(listOf("Пільги", "Виплати"), main.view.list(R.id.rvItems).texts(R.id.tvTitle))
        main.go(R.id.rvItems, 0, R.id.level3)
        assertEquals(listOf("Пільги на проїзд", "Пільги на комунальні послуги"), main.view.list(R.id.rvItems).texts(R.id.tvTitle))
        main.go(R.id.rvItems, 0, R.id.page)
        assertEquals("Пільги на проїзд", main.view.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertTrue(shadowOf(main.view.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data.contains("безоплатний проїзд"))
    }

    private fun openPage(id: String): MainActivity {
        val main = main()
        main.go(R.id.rvSegments, 0, R.id.level1)
        // Navigates with a bundle from PageDetail.getBundle instead of tapping a row, so any page
        // id can be opened above level1.
        main.nav.navigate(R.id.page, PageDetail.getBundle(App.dataManager.getPage(id)))
        idle()
        return main
    }

    @Suppress("DEPRECATION")
    private fun MainActivity.link(url: String) {
        val web = view.findViewById<WebView>(R.id.webView)
        // A true result means the client handled the URL itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url))
        idle()
    }

    @Test
    fun redirectLinksOpenPageOrCategoryAndOtherLinksTheBrowser() {
        val main = openPage("1")
        main.link("redirect://page?id=2")
        assertEquals("Пільги на комунальні послуги", main.view.findViewById<TextView>(R.id.tvTitle).text.toString())
        main.link("redirect://category?id=3")
        assertEquals(R.id.level2, main.nav.currentDestination!!.id)
        assertEquals("Виплати", main.header)
        main.nav.navigate(R.id.page, PageDetail.getBundle(App.dataManager.getPage("1")))
        idle()
        // For category 7 the test expects no navigation, only the redirect failure toast.
        main.link("redirect://category?id=7")
        assertEquals(R.id.page, main.nav.currentDestination!!.id)
        assertEquals(app.getString(R.string.toast_fail_redirect), toast())
        // Plain https links need an activity for ACTION_VIEW, which handle registers, and are
        // expected to reach it with the URI unchanged.
        handle(Intent.ACTION_VIEW, "https")
        main.link("https://zakon.rada.gov.ua/laws/show/3551-12")
        assertEquals(Uri.parse("https://zakon.rada.gov.ua/laws/show/3551-12"), shadowOf(main).nextStartedActivity.data)
    }

    @Test
    fun pageActionsToggleFavouriteShareDialAndOpenFiles() {
        val main = openPage("1")
        val bar = main.view.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        bar.selectedItemId = R.id.favorites
        assertTrue(App.dataManager.isFavoritePage("1"))
        assertEquals(setOf("1"), com.alsavo.tvoepravo.data.local.PrefHelper(app).cachedFavoritesPageIds)
        bar.selectedItemId = R.id.favorites
        assertFalse(App.dataManager.isFavoritePage("1"))
        assertEquals(R.id.disabled, bar.selectedItemId)
        bar.selectedItemId = R.id.share
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Пільги на проїзд"))
        handle(Intent.ACTION_DIAL, "tel")
        // For page 5 the hotline action is expected to dial 0 800 309 112. Uri.decode turns the
        // encoded spaces in the tel URI back into plain ones before the comparison.
        main.nav.navigate(R.id.page, PageDetail.getBundle(App.dataManager.getPage("5")))
        idle()
        main.view.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.hotline
        assertEquals("tel:0 800 309 112", Uri.decode(shadowOf(main).nextStartedActivity.data.toString()))
        // The same page copied with segmentId "none" is expected to hide the files button and dial
        // 0 800 309 111.
        main.nav.navigate(R.id.page, PageDetail.getBundle(App.dataManager.getPage("5").copy(segmentId = "none")))
        idle()
        assertEquals(View.GONE, main.view.findViewById<View>(R.id.ivFiles).visibility)
        main.view.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.hotline
        assertEquals("tel:0 800 309 111", Uri.decode(shadowOf(main).nextStartedActivity.data.toString()))
        // The stack is level1, page 1, page 5 and the copy of page 5, so two pops return to page
        // 1. Its files button is expected to start StoresActivity with that Page as a serializable
        // extra.
        main.nav.popBackStack(); main.nav.popBackStack()
        idle()
        main.view.findViewById<View>(R.id.ivFiles).performClick()
        val files = shadowOf(main).nextStartedActivity
        assertEquals(StoresActivity::class.java.name, files.component!!.className)
        assertEquals("1", (files.getSerializableExtra("EXTRA_PAGE") as com.alsavo.tvoepravo.data.models.Page).id)
    }
}
