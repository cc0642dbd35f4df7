/*
 * Checks how pushes reach the screen. Data messages passed to MyFirebaseMessagingService reload
 * the open ticket only when its id matches, and they post a notification that reopens the app
 * through SplashActivity. A Push stored in App.dataManager is acted on when MainActivity starts
 * and is then cleared. An article or page push opens its screen only for a known segment; a help
 * desk push selects the help tab and opens the ticket.
 */
package com.alsavo.tvoepravo.help

import com.alsavo.tvoepravo.*
import android.app.NotificationManager
import android.content.Context
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.MyFirebaseMessagingService
import com.alsavo.tvoepravo.data.models.Page
import com.alsavo.tvoepravo.data.models.Push
import com.alsavo.tvoepravo.views.ArticleDetailActivity
import com.alsavo.tvoepravo.views.help.TicketDetails
import com.alsavo.tvoepravo.views.splash.SplashActivity
import com.google.firebase.messaging.RemoteMessage
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PushTest : HelpBase() {
    /**
     * These messages carry data pairs only, with no notification payload.
     */
    private fun data(vararg pairs: Pair<String, String>) =
        RemoteMessage.Builder("app@fcm.googleapis.com").apply { pairs.forEach { addData(it.first, it.second) } }.build()

    @Test
    fun dataMessageReloadsTheOpenTicketAndNotifiesWithSplashIntent() {
        val a = account().also { signIn(it) }
        val t = ticket(a, "Спадщина", 4)
        post(t, a.helpdesk_user_id, "Питання", "2024-03-04 10:00:00")
        val help = main().tab(R.id.help)
        waitFor { help.v<RecyclerView>(R.id.rvTickets).adapter!!.itemCount == 1 }
        help.list(R.id.rvTickets).row(0).performClick()
        val posts = { help.shown.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount }
        waitFor { posts() == 1 }
        post(t, 7, "Відповідь", "2024-03-04 12:00:00")
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // This id matches no open ticket. After waitFor with an already true condition, the
        // details screen has started no reload.
        service.onMessageReceived(data("model_type" to "helpdesk", "id" to "${t.id + 100}"))
        waitFor { true }
        assertTrue((help.shown as TicketDetails).loadTicketsIsComplete)
        service.onMessageReceived(data("model_type" to "helpdesk", "id" to "${t.id}", "segment_id" to "2"))
        waitFor { posts() == 2 }
        val nm = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Picks the notification whose content intent carries this ticket's id, ignoring any
        // others.
        val open = shadowOf(nm).allNotifications.map { shadowOf(it.contentIntent).savedIntent }.first { it.getStringExtra("id") == "${t.id}" }
        assertEquals(SplashActivity::class.java.name, open.component!!.className)
        // The intent forwards model_type and segment_id as string extras.
        assertEquals(listOf("helpdesk", "2"), listOf("model_type", "segment_id").map { open.getStringExtra(it) })
    }

    @Test
    fun storedPushOpensArticleOrPageOfAKnownSegmentOnly() {
        sync()
        App.dataManager.push = Push("article", "2", "2")
        var main = main()
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val article = shadowOf(main).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, article.component!!.className)
        // Opening the article also set segmentId to "2" and cleared the stored push.
        assertEquals("2" to null, App.dataManager.segmentId to App.dataManager.push)
        App.dataManager.push = Push("page", "7", "3")
        main = main()
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        // The started activity receives the whole Page as a serializable extra.
        assertEquals("Повернення товару належної якості", (shadowOf(main).nextStartedActivity.getSerializableExtra("page") as Page).title)
        assertNull(App.dataManager.push)
        val unknown = Push("article", "1", "9")
        App.dataManager.push = unknown
        main = main()
        waitFor { true }
        assertNull(shadowOf(main).nextStartedActivity)
        // This push is not acted on: nothing starts, and the same instance stays stored.
        assertSame(unknown, App.dataManager.push)
    }

    @Test
    fun helpdeskPushOpensTheHelpTabAndItsTicket() {
        val a = account().also { signIn(it) }
        ticket(a, "Інша", 5)
        val t = ticket(a, "Аліменти", 6)
        App.dataManager.push = Push("helpdesk", "${t.id}", null)
        val main = main()
        // The help tab is already selected when main() returns, before any waiting.
        assertEquals(R.id.help, main.bottomNavigationView.selectedItemId)
        val host = main.supportFragmentManager.primaryNavigationFragment as NavHostFragment
        // Another ticket exists, so the id check shows that the push's ticket, not just any
        // ticket, was opened.
        waitFor { (host.shown as? TicketDetails)?.ticket?.id == t.id }
        assertNull(App.dataManager.push)
        App.dataManager.push = Push("helpdesk", "77", null)
        main()
        // A help desk push for an id with no ticket on the server still records that id locally as
        // unread.
        assertEquals(0, App.dataManager.loadTicketReadStatusList().single { it.id == 77 }.isRead)
    }
}
