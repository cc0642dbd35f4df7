/*
 * Opens search from the news screen and drives it through a local find helper, which types a
 * query, presses search and returns the article and page titles shown. The assertions pin the
 * matching rules: a title or a description may match, case is ignored, and a blank query empties
 * both lists. Tapping an article result is expected to start ArticleDetailActivity, while a page
 * result navigates in place to the page destination.
 */
package com.alsavo.tvoepravo.cabinet

import com.alsavo.tvoepravo.*
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.alsavo.tvoepravo.AppTest
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.views.ArticleDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SearchTest : AppTest() {
    @Test
    fun searchMatchesTitlesAndDescriptionsIgnoringCaseBlankClearsResultsOpenDetails() {
        val main = mainOn(R.id.news)
        main.screen.requireView().findViewById<ImageView>(R.id.ivFind).performClick()
        idle()
        assertEquals(R.id.search, main.destination)
        val view = main.screen.requireView()
        // Every call reuses the same fragment view, so the returned lists reflect only the latest
        // query. idle runs before the lists are read.
        fun find(text: String): Pair<List<String?>, List<String?>> {
            view.findViewById<EditText>(R.id.etSearch).setText(text)
            view.findViewById<android.view.View>(R.id.btnSearch).performClick()
            idle()
            return view.list(R.id.rvArticles).texts(R.id.tvTitle) to view.list(R.id.rvPages).texts(R.id.tvTitle)
        }
        // title and description of an article, description of a page, any case
        assertEquals(listOf("Права споживача під час онлайн-покупок") to listOf("Як задекларувати місце проживання"), find("ОнЛайн"))
        // title only (page), description only (article)
        assertEquals(emptyList<String>() to listOf("Договір оренди житла"), find("договір оренди"))
        assertEquals(listOf("Змінено порядок виплати допомоги ветеранам") to emptyList<String>(), find("пенсійний"))
        assertEquals(emptyList<String>() to emptyList<String>(), find("   "))

        find("онлайн")
        view.list(R.id.rvArticles).click(0)
        assertEquals(ArticleDetailActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        view.list(R.id.rvPages).click(0)
        assertEquals(R.id.page, main.destination)
        assertEquals("Як задекларувати місце проживання", main.screen.requireView().findViewById<TextView>(R.id.tvTitle).text)
    }
}
