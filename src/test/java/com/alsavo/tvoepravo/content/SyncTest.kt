/*
 * Tests the content sync against the server's JSON. It covers what gets stored, how paging and
 * updated_at marks shape the requests, when deleted rows are purged, and which toast each failure
 * shows. Tests change server.content only inside try and undo the change in finally, so later
 * tests see the original data. taken is called before a sync to drop older requests, so the list
 * read afterwards holds only that run's requests.
 */
package com.alsavo.tvoepravo.content

import com.alsavo.tvoepravo.*
import android.content.Context
import android.net.ConnectivityManager
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.AppTest
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data._toServerDateTime
import com.alsavo.tvoepravo.data.local.PrefHelper
import com.alsavo.tvoepravo.data.models.UpdatedAt
import com.alsavo.tvoepravo.views.MainActivity
import com.alsavo.tvoepravo.views.splash.LoadingActivity
import com.google.gson.JsonObject
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SyncTest : AppTest() {
    /**
     * The order matches the UpdatedAt constructor arguments below, so index i pairs each kind with
     * mark t[i].
     */
    private val kinds = listOf("categories", "pages", "articles", "files", "contacts")

    @Test
    fun syncStoresEachKindFollowingNextLinksAndSavesMarks() {
        val contacts = server.content.getAsJsonArray("contacts")
        // 250 extra contacts push the contacts list past a single response. That is why a page=2
        // request is expected, and segment 3 ends with 2 + 250 = 252 contacts.
        repeat(250) { i ->
            contacts.add(JsonObject().apply {
                addProperty("id", "x$i"); addProperty("type", "email"); addProperty("description", "d")
                addProperty("data", "$i@x.org"); addProperty("order", 9); addProperty("segment_id", "3")
                addProperty("created_at", "2024-01-10T09:00:00+0000"); addProperty("updated_at", "2024-03-01T09:00:00+0000")
            })
        }
        taken()
        try { sync() } finally { repeat(250) { contacts.remove(contacts.size() - 1) } }
        val r = taken()
        val dm = App.dataManager
        assertEquals(listOf("1", "2", "3"), dm.getSegments().map { it.id })
        assertEquals(listOf("1", "4"), dm.getAllParentCategoriesBySegmentId("1").map { it.id })
        assertEquals(9, dm.getPages().size)
        assertEquals(listOf("3", "2", "1"), dm.getArticles().map { it.id })
        assertEquals("zrazok-zayavy.txt", dm.getFilesByPageId("7").single().name)
        assertEquals(252, dm.getContactsBySegmentId("3").size)
        assertTrue(r.any { it.requestUrl.encodedPath() == "/api/contacts" && it.requestUrl.queryParameter("page") == "2" })
        // On a first sync every kind is requested without updated_at_from.
        kinds.forEach { assertNull(it, r.from(it)) }
        val saved = PrefHelper(app).cachedUpdatedAt
        assertFalse(saved.isFirst || App.dataManager.prefHelper.cachedUpdatedAt.isFirst)
        // The in-memory mark and the saved mark must agree when both are formatted as server
        // date-times.
        assertEquals(_toServerDateTime(App.syncManager.cachedUpdatedAt.files), _toServerDateTime(saved.files))
    }

    @Test
    fun eachStepAsksFromItsOwnMarkAndTheNextRunFromTheNewOnes() {
        val t = (1..5).map { DateTime(2024, 1, it, 0, 0) }
        App.syncManager.cachedUpdatedAt = UpdatedAt(t[0], t[1], t[2], t[3], t[4])
        taken()
        sync()
        val r = taken()
        kinds.forEachIndexed { i, k -> assertEquals(k, _toServerDateTime(t[i]), r.from(k)) }
        val marks = App.syncManager.cachedUpdatedAt.let { m -> listOf(m.categories, m.pages, m.articles, m.files, m.contacts) }
        // Every new mark is expected to be later than all of the seeded dates, which shows the
        // marks were taken from this run.
        assertTrue(marks.all { it!!.isAfter(t[4]) })
        Thread.sleep(1100)
        sync()
        val r2 = taken()
        kinds.forEachIndexed { i, k -> assertEquals(k, _toServerDateTime(marks[i]), r2.from(k)) }
    }

    @Test
    fun loadingPurgesDeletedRowsOnlyAfterACompletedSync() {
        sync()
        assertTrue(App.dataManager.getPages().any { it.id == "9" })
        // A sync on its own keeps page 9. Only going through LoadingActivity to MainActivity is
        // expected to drop it, which leaves pages 1 to 8.
        follow(LoadingActivity.getIntent(app), MainActivity::class.java)
        assertEquals((1..8).map { "$it" }, App.dataManager.getPages().map { it.id }.sorted())
    }

    @Test
    fun failedFirstLoadToastsAndStillOpensMain() = failedSync(app.getString(R.string.toast_fail_first_load))

    @Test
    fun failedLaterSyncToastsSyncFailure() {
        sync()
        failedSync(app.getString(R.string.toast_fail_sync))
    }

    private fun failedSync(message: String) {
        val categories = server.content.getAsJsonArray("categories")
        // A plain string where a category object belongs is expected to make the sync fail.
        categories.add("broken")
        try {
            follow(LoadingActivity.getIntent(app), MainActivity::class.java)
        } finally {
            categories.remove(categories.size() - 1)
        }
        assertEquals(message, toast())
    }

    @Test
    fun offlineSyncToastsCheckConnection() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the device look offline, so the sync is expected to toast
        // check_connection.
        shadowOf(cm).setActiveNetworkInfo(null)
        sync()
        assertEquals(app.getString(R.string.check_connection), toast())
    }
}
