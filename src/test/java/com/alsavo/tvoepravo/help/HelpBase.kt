/*
 * Seeds the in-memory server with accounts, tickets and posts, stores a signed-in profile through
 * App.dataManager, and drives MainActivity under Robolectric. Tests usually seed data before
 * main(); then tab() picks a bottom-navigation item, and the other helpers find, tap, type into
 * and read views of the fragment the returned NavHostFragment shows.
 */
package com.alsavo.tvoepravo.help

import com.alsavo.tvoepravo.*
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.AppTest
import com.alsavo.tvoepravo.data.models.Profile
import com.alsavo.tvoepravo.stubs.StandInServer
import com.alsavo.tvoepravo.views.MainActivity
import com.google.android.material.textfield.TextInputLayout
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric

/** Helpers for the help desk, account and push tests: accounts and tickets on the stand-in server, tabs, shown fragment. */
abstract class HelpBase : AppTest() {
    /**
     * Each field is derived from the current account count n, so accounts stay distinct. For
     * example, the first account (n = 0) gets id "1", api token "api0", help desk token "hd0" and
     * help desk user id 101. Adding it to server.accounts lets the server match these tokens in
     * Authorization headers.
     */
    fun account(): StandInServer.Account = server.accounts.size.let { n ->
        StandInServer.Account("${n + 1}", "Іван Петренко", "ivan$n@example.com", "+380501234567", "password1",
            "api$n", "hd$n", 101 + n, "2024-01-01T00:00:00+0000").also { server.accounts += it }
    }

    fun signIn(a: StandInServer.Account, helpDesk: Boolean = true) = App.dataManager.run {
        // With helpDesk false, the help desk token is saved as null, which makes the app fetch it.
        saveProfile(Profile(a.id, a.name, a.email, a.phone, a.api_token, a.helpdesk_token.takeIf { helpDesk }, a.helpdesk_user_id, a.created_at))
        updateAuthServerToken()
        updateHelpDeskToken()
    }

    /**
     * Ids continue from the highest existing ticket id, or 1 on an empty list. Because day follows
     * a fixed zero in the date strings, only 1 to 9 give a two-digit day.
     */
    fun ticket(a: StandInServer.Account, title: String, day: Int) = StandInServer.Ticket((server.tickets.maxOfOrNull { it.id } ?: 0) + 1,
        "TP-$day", "2024-03-0$day 10:00:00", "2024-03-0$day 10:00:00", title, "1", 1, "Відділ", 0, "", a.helpdesk_user_id,
        a.name, a.email, 0).also { server.tickets += it }

    /**
     * Post ids continue from the highest existing post id. Both timestamps are set to at, and the
     * server orders posts by that value.
     */
    fun post(t: StandInServer.Ticket, userId: Int, text: String, at: String, files: List<Map<String, String>> = emptyList()) =
        StandInServer.Post(t.id, (server.posts.maxOfOrNull { it.id } ?: 0) + 1, userId, text, at, at, files).also { server.posts += it }

    fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun MainActivity.tab(id: Int): NavHostFragment {
        bottomNavigationView.selectedItemId = id
        idle()
        return host
    }

    /**
     * Prefers the primary navigation fragment, which navigation sets to the current destination,
     * and falls back to the last child. With no children, last() throws.
     */
    val NavHostFragment.shown: Fragment get() = childFragmentManager.primaryNavigationFragment ?: childFragmentManager.fragments.last()

    fun <T : View> NavHostFragment.v(id: Int): T = shown.requireView().findViewById(id)

    fun NavHostFragment.tap(id: Int) { v<View>(id).performClick(); idle() }

    fun NavHostFragment.type(id: Int, text: String) = v<EditText>(id).setText(text)

    fun NavHostFragment.error(id: Int) = v<TextInputLayout>(id).error?.toString()

    /** For each (field, value, field layout, error): types the value, taps [button] and checks the error shown. */
    fun NavHostFragment.checkErrors(button: Int, cases: List<List<Any>>) = cases.forEach { (field, value, til, shown) ->
        type(field as Int, value as String)
        // Fields are not cleared between cases, so each case runs with the values typed in the
        // earlier ones still in place.
        tap(button)
        assertEquals(shown, error(til as Int))
    }

    fun NavHostFragment.list(id: Int): RecyclerView = shown.requireView().list(id)
}
