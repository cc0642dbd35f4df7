/*
 * Drives the cabinet tab of MainActivity: the profile menu's screens and share action, favourites
 * stored in preferences and listed, the feedback form's checks and its two delivery modes, the
 * notification switches with the blocked-notification warning, and the language choice. Each test
 * gets its activity from mainOn, moves by tapping views or calling the nav controller, and runs
 * idle so posted work settles before asserting.
 */
package com.alsavo.tvoepravo.cabinet

import com.alsavo.tvoepravo.*
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.AppTest
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.local.LocaleHelper
import com.alsavo.tvoepravo.data.local.PrefHelper
import com.alsavo.tvoepravo.views.MainActivity
import com.alsavo.tvoepravo.views.profile.OptionNotifyAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class CabinetTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Clicks a view in the current screen's layout, then runs the main looper, so any navigation
     * or toast the click posts has happened before the next assertion.
     */
    private fun MainActivity.tap(id: Int) { screen.requireView().findViewById<View>(id).performClick(); idle() }

    @Test
    fun profileMenuOpensEachScreenAndSharesTheApp() {
        val main = mainOn(R.id.cabinet)
        assertEquals(View.GONE, main.screen.requireView().findViewById<View>(R.id.llProfile).visibility)
        // Each menu row must open its destination and the back arrow must return to profile, so
        // every pair starts from the same screen.
        for ((row, dest) in listOf(R.id.tvFavorites to R.id.favorites, R.id.llAbout to R.id.about, R.id.tvFeedback to R.id.feedbackSegmentPicker,
                R.id.llLanguage to R.id.language, R.id.tvNotifications to R.id.notifications)) {
            main.tap(row)
            assertEquals(dest, main.destination)
            if (dest == R.id.about) assertTrue(main.screen.requireView().findViewById<TextView>(R.id.tvVersion).text.endsWith(" 2.0.11"))
            main.tap(R.id.ivBack)
            assertEquals(R.id.profile, main.destination)
        }
        main.tap(R.id.llShare)
        // Share starts a chooser, so the SEND intent is read from the chooser's EXTRA_INTENT
        // rather than from the started intent itself.
        val send = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to main.getString(R.string.action_share), send.action to send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun favouritesAddRemoveArePersistedAndListedInFavorites() {
        val dm = App.dataManager
        // Adding and then removing an id checks that removal is stored. Of articles 2 and 3 only 2
        // stays, and of pages 7 and 1 only 7 stays.
        dm.setFavoriteArticle("2", true); dm.setFavoriteArticle("3", true); dm.setFavoriteArticle("3", false)
        dm.setFavoritePage("7", true); dm.setFavoritePage("1", true); dm.setFavoritePage("1", false)
        val prefs = PrefHelper(app)
        assertEquals(setOf("2") to setOf("7"), prefs.cachedFavoritesArticleIds to prefs.cachedFavoritesPageIds)
        val main = mainOn(R.id.cabinet)
        main.tap(R.id.llFavorites)
        val view = main.screen.requireView()
        // list lays the RecyclerView out at 1080 by 4000 so every row has a view. Each list must
        // hold exactly the one favourite kept above.
        assertEquals(listOf("Компенсація за розміщення переселенців"), view.list(R.id.rvArticles).texts(R.id.tvTitle))
        assertEquals(listOf("Повернення товару належної якості"), view.list(R.id.rvPages).texts(R.id.tvTitle))
        view.list(R.id.rvPages).click(0)
        assertEquals(R.id.page, main.destination)
    }

    @Test
    fun feedbackValidatesSendsByEmailOrPhoneAndShowsTheServerMessage() {
        val main = mainOn(R.id.cabinet)
        // Picking the first segment must lead to the form.
        fun pick() { main.screen.requireView().list(R.id.rvSegments).click(0); assertEquals(R.id.feedback, main.destination) }
        // Fills all four fields, clears earlier toasts and taps send. waitFor then gives a reply
        // arriving on another thread time to show its toast before the latest one is read.
        fun send(name: String, phone: String, email: String, note: String): String {
            val v = main.screen.requireView()
            mapOf(R.id.etName to name, R.id.etPhone to phone, R.id.etEmail to email, R.id.etNote to note)
                .forEach { (id, text) -> v.findViewById<EditText>(id).setText(text) }
            ShadowToast.reset()
            main.tap(R.id.btnSent)
            waitFor { ShadowToast.shownToastCount() > 0 }
            return ShadowToast.getTextOfLatestToast()!!
        }
        main.tap(R.id.llFeedback)
        pick()
        // Counting requests before the three failing sends shows that the form's own checks stop
        // them with no call to the server.
        val requests = server.server.requestCount
        // No name asks for a name. A name with neither phone nor email asks for an email. A phone
        // without a note asks for a note.
        assertEquals(main.getString(R.string.toast_fill_name), send("", "", "a@b.c", "Q"))
        assertEquals(main.getString(R.string.toast_fill_email), send("Ivan", "", "", "Q"))
        assertEquals(main.getString(R.string.toast_fill_note), send("Ivan", "050", "", ""))
        assertEquals(0, server.server.requestCount - requests)
        // Fields holding a single space get past the three checks above, yet the form shows
        // another message and stays open.
        assertEquals("Напишіть повідомлення (та ще помилок: 1)", send("Ivan", " ", "", " "))
        assertEquals(R.id.feedback, main.destination)
        // A successful send returns to the segment picker, so pick must run again before the next
        // send.
        assertTrue(send("Ivan", "050", "a@b.c", "Q").startsWith("Дякуємо! Ваше звернення №1 прийнято"))
        assertEquals(R.id.feedbackSegmentPicker, main.destination)
        pick()
        assertTrue(send("Ivan", "050", "", "Q").endsWith("за номером 050"))
        // Exactly two feedbacks are recorded, each with only email or only phone, type question
        // and segment 1. The blank attempt is not among them.
        assertEquals(listOf(mapOf("email" to "a@b.c", "type" to "question", "message" to "Q", "segment_id" to "1"),
            mapOf("phone" to "050", "type" to "question", "message" to "Q", "segment_id" to "1")), server.feedbacks)
    }

    @Test
    fun notificationSwitchIsStoredAndBlockedNotificationsWarn() {
        val main = mainOn(R.id.cabinet)
        // Opens the notifications screen through the nav controller rather than by tapping the
        // row.
        main.host.navController.navigate(R.id.action_profile_to_notifications); idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        val rv = main.screen.requireView().list(R.id.rvOptions)
        assertEquals(listOf("Ветеранам", "Переселенцям", "Споживачам"), rv.texts(R.id.notifySection))
        // Turns segment 1 off. Binding the same holder to row 0 and back to row 1 then shows that
        // the switch is set from stored state, not left over from row 0.
        rv.row(1).findViewById<Switch>(R.id.notifySection).performClick()
        val holder = rv.findViewHolderForAdapterPosition(1) as OptionNotifyAdapter.ViewHolder
        (rv.adapter as OptionNotifyAdapter).run { onBindViewHolder(holder, 0); onBindViewHolder(holder, 1) }
        assertFalse(holder.view.findViewById<Switch>(R.id.notifySection).isChecked)
        val segments = App.dataManager.getSegments()
        assertEquals(listOf(true, false, true), segments.map { PrefHelper(app).isSegmentNotifyEnable(it) })

        // With notifications blocked, reopening the screen must keep the stored switches and show
        // the warning. Its negative button leads to this package's notification settings.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        main.tap(R.id.ivBack)
        main.host.navController.navigate(R.id.action_profile_to_notifications); idle()
        val checks = main.screen.requireView().list(R.id.rvOptions).let { l -> (0..2).map { l.row(it).findViewById<Switch>(R.id.notifySection).isChecked } }
        assertEquals(listOf(true, false, true), checks)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.notifications_disabled), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS" to app.packageName,
            settings.action to settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
    }

    @Test
    fun languageChoiceIsStoredAndResetsTheContentMarks() {
        val main = mainOn(R.id.cabinet)
        // The mark starts out not first, so the reset the language choice causes can be seen.
        assertFalse(App.syncManager.cachedUpdatedAt.isFirst)
        main.host.navController.navigate(R.id.action_profile_to_language); idle()
        val view = main.screen.requireView()
        // Choosing row 1 stores ru, shows the content warning and sets both update marks back to
        // first.
        view.list(R.id.rvItems).click(1)
        assertEquals("ru", LocaleHelper.getLanguage(app))
        assertEquals(main.getString(R.string.toast_warning_content), ShadowToast.getTextOfLatestToast())
        assertTrue(App.syncManager.cachedUpdatedAt.isFirst && PrefHelper(app).cachedUpdatedAt.isFirst)
        // Laid out again after the choice, only row 1 shows the selected mark.
        val rv = view.list(R.id.rvItems)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), (0..2).map { rv.row(it).findViewById<View>(R.id.ivSelected).visibility })
    }
}
