/*
 * Covers the help tab under Robolectric: the ticket list with unread marks, the sign-in prompt
 * without a profile, fetching a missing help desk token before a ticket is created, and the field
 * checks on the new-ticket form. It also covers the details screen, with attachments, sending,
 * throttled refresh and deleting one's own post. Each test seeds the server and opens the tab. It
 * polls with waitFor until a list holds the expected number of rows, then checks both the screen
 * and the server's lists.
 */
package com.alsavo.tvoepravo.help

import com.alsavo.tvoepravo.*
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.views.help.Auth
import com.alsavo.tvoepravo.views.help.CreateTicket
import com.alsavo.tvoepravo.views.help.TicketDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HelpDeskTest : HelpBase() {
    /**
     * Every step is null-safe, so a waitFor condition stays false, rather than throwing, while the
     * details fragment, its list or its adapter is not there yet.
     */
    private fun NavHostFragment.posts() = shown.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount

    @Test
    fun ticketsShowUnreadDotsAndDetailsListPostsOldestFirstMarkedRead() {
        val a = account().also { signIn(it) }
        val read = ticket(a, "Пенсія", 1)
        val unread = ticket(a, "Оренда <b>житла</b>", 2)
        // This post is added first but created after the question; the server sorts posts by
        // date_created, so it lands second.
        post(unread, 7, "Відповідь юриста", "2024-03-02 12:00:00", listOf(mapOf("name" to "договір.pdf", "url" to server.url + "storage/d.pdf", "data_type" to "pdf")))
        post(unread, a.helpdesk_user_id, "Питання", "2024-03-02 10:00:00")
        // Only the first ticket is marked read locally, so only the second should show the unread
        // dot.
        App.dataManager.saveTicketReadStatus(read.id, true, 1L)
        val help = main().tab(R.id.help)
        waitFor { help.v<RecyclerView>(R.id.rvTickets).adapter!!.itemCount == 2 }
        val rv = help.list(R.id.rvTickets)
        // The list shows the second title with its HTML tag removed.
        assertEquals(listOf("Пенсія", "Оренда житла"), rv.texts(R.id.tvTitle))
        assertEquals(listOf(View.GONE, View.VISIBLE), (0..1).map { rv.row(it).findViewById<View>(R.id.newMsgCircle).visibility })
        rv.row(1).findViewById<View>(R.id.tvTitle).touch()
        waitFor { help.posts() == 3 }
        // Two posts give three rows: the attachment gets a row of its own after its post, and that
        // row has no message text.
        assertEquals(listOf("Питання", "Відповідь юриста", null), help.list(R.id.recyclerView).texts(R.id.tvMsgText))
        assertEquals("договір.pdf", help.list(R.id.recyclerView).texts(R.id.tvFileName)[2])
        // Opening the unread ticket stores it as read too.
        assertEquals(listOf(1, 1), App.dataManager.loadTicketReadStatusList().sortedBy { it.id }.map { it.isRead })
    }

    @Test
    fun withoutProfileTheListPromptsSignIn() {
        val help = main().tab(R.id.help)
        assertEquals(help.shown.getString(R.string.auth_description), help.v<TextView>(R.id.tvInfo).text.toString())
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.btnAuth, R.id.btnCreateTicket).map { help.v<View>(it).visibility })
        help.tap(R.id.btnAuth)
        assertTrue(help.shown is Auth)
    }

    @Test
    fun profileWithoutHelpDeskTokenIsFetchedThenTicketIsCreated() {
        val a = account().also { signIn(it, helpDesk = false) }
        val help = main().tab(R.id.help)
        assertEquals(View.VISIBLE, help.v<View>(R.id.tvInfo).visibility)
        help.tap(R.id.btnCreateTicket)
        waitFor { help.shown is CreateTicket }
        // Tapping create fetched the account's help desk token and saved it into the profile.
        assertEquals(a.helpdesk_token, App.dataManager.loadLocalProfile()!!.helpdesk_token)
        val empty = help.shown.getString(R.string.cant_be_empty)
        help.tap(R.id.btnSendTicket)
        assertEquals(empty, help.error(R.id.tilTicketTitle))
        help.type(R.id.etTicketTitle, "Виплати")
        help.tap(R.id.btnSendTicket)
        // Both fields are checked on every tap: the title error clears once the title is filled,
        // while the text error appears.
        assertEquals(listOf(null, empty), listOf(help.error(R.id.tilTicketTitle), help.error(R.id.tilTicketText)))
        help.type(R.id.etTicketText, "Коли буде виплата?")
        help.tap(R.id.btnSendTicket)
        // The description becomes the ticket's first post, because the server's ticket creation
        // adds it as one.
        waitFor { help.posts() == 1 }
        assertEquals("Виплати", help.v<TextView>(R.id.tvTicketTheme).text.toString())
        assertEquals(listOf("Коли буде виплата?"), help.list(R.id.recyclerView).texts(R.id.tvMsgText))
        assertEquals(1, server.tickets.count { it.user_id == a.helpdesk_user_id })
    }

    @Test
    fun emptyHelpDeskTokenIsFetchedBeforeCreating() {
        val a = account().also { signIn(it, helpDesk = false) }
        // An empty token, not only null, must also lead to a fetch.
        App.dataManager.saveProfile(App.dataManager.loadLocalProfile()!!.copy(helpdesk_token = ""))
        val help = main().tab(R.id.help)
        help.tap(R.id.btnCreateTicket)
        waitFor { help.shown is CreateTicket }
        assertEquals(a.helpdesk_token, App.dataManager.loadLocalProfile()!!.helpdesk_token)
    }

    @Test
    fun detailsOpenFileSendMessageGuardRefreshAndDeleteOwnPost() {
        val a = account().also { signIn(it) }
        val t = ticket(a, "Борг", 3)
        val url = server.url + "storage/rishennia.pdf"
        post(t, 7, "Надішліть документи", "2024-03-03 11:00:00", listOf(mapOf("name" to "рішення.pdf", "url" to url, "data_type" to "pdf")))
        val main = main()
        val help = main.tab(R.id.help)
        waitFor { help.v<RecyclerView>(R.id.rvTickets).adapter!!.itemCount == 1 }
        help.list(R.id.rvTickets).row(0).performClick()
        waitFor { help.posts() == 2 }
        // Row 1 is the attachment row; clicking it starts a view intent for the file URL.
        help.list(R.id.recyclerView).row(1).performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to url, open.action to open.dataString)

        help.type(R.id.etMessage, "Надсилаю")
        // The send button is disabled right after the click and must be enabled again once the new
        // post shows up.
        help.v<View>(R.id.iBtnSendMsg).run { performClick(); assertFalse(isEnabled) }
        waitFor { help.posts() == 3 }
        assertEquals("" to "Надсилаю", help.v<TextView>(R.id.etMessage).text.toString() to server.posts.last().text)
        assertTrue(help.v<View>(R.id.iBtnSendMsg).isEnabled)

        post(t, 7, "Дякуємо", "2024-03-03 12:00:00")
        help.tap(R.id.ivRefresh)
        waitFor { help.posts() == 4 }
        post(t, 7, "Ще одне", "2024-03-03 13:00:00")
        help.tap(R.id.ivRefresh)
        // A second refresh right after the first only shows the too_fast toast. No load starts, so
        // loadTicketsIsComplete stays true.
        assertEquals(help.shown.getString(R.string.too_fast), ShadowToast.getTextOfLatestToast())
        assertTrue((help.shown as TicketDetails).loadTicketsIsComplete)

        val rv = help.list(R.id.recyclerView)
        // Long-clicking the account's own post deletes it; the server refuses to delete posts of
        // other users.
        rv.row(rv.texts(R.id.tvMsgText).indexOf("Надсилаю")).performLongClick()
        waitFor { help.posts() == 3 }
        // The null is the attachment row of the first post.
        assertEquals(listOf("Надішліть документи", null, "Дякуємо"), help.list(R.id.recyclerView).texts(R.id.tvMsgText))
        assertTrue(server.posts.none { it.text == "Надсилаю" })
    }
}
