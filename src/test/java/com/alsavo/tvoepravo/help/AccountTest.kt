/*
 * Covers the help-desk account screens built on HelpBase: login, field validation, password reset,
 * registration, profile editing, logout, and turning server error bodies into toasts. Each test
 * opens MainActivity on a tab, drives the shown fragment and waits for the fragment class or toast
 * the flow should lead to. Results are checked both in the server's account records and in the
 * locally saved profile.
 */
package com.alsavo.tvoepravo.help

import com.alsavo.tvoepravo.*
import android.widget.TextView
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.views.BaseFragment
import com.alsavo.tvoepravo.views.help.Auth
import com.alsavo.tvoepravo.views.help.TicketList
import com.alsavo.tvoepravo.views.profile.Profile
import com.google.android.material.textfield.TextInputLayout
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AccountTest : HelpBase() {
    /**
     * Waits until more than n toasts have been shown, so the text read comes from the step just
     * taken and not from an older toast.
     */
    private fun toastAfter(n: Int): String { waitFor { ShadowToast.shownToastCount() > n }; return ShadowToast.getTextOfLatestToast() }

    @Test
    fun wrongPasswordShowsServerMessageThenLoginStoresProfile() {
        val a = account()
        val help = main().tab(R.id.help)
        help.tap(R.id.btnAuth)
        help.type(R.id.etEmail, a.email)
        help.type(R.id.etPwd, "wrongpass")
        help.tap(R.id.btnLogin)
        // The toast carries the server's error message, the screen stays on Auth and no profile is
        // saved.
        assertEquals("Невірний email або пароль", toastAfter(0))
        assertTrue(help.shown is Auth)
        assertNull(App.dataManager.loadLocalProfile())
        help.type(R.id.etPwd, a.password)
        help.tap(R.id.btnLogin)
        waitFor { help.shown is TicketList }
        val p = App.dataManager.loadLocalProfile()!!
        assertEquals(listOf(a.email, a.api_token, a.helpdesk_token, a.helpdesk_user_id), listOf(p.email, p.api_token, p.helpdesk_token, p.helpdesk_user_id))
    }

    @Test
    fun authValidatesFieldsAndResetsPassword() {
        val a = account()
        val help = main().tab(R.id.help)
        help.tap(R.id.btnAuth)
        val s = help.shown
        // Validation reports problems in order: a bad email format first, then an empty password,
        // then a password shorter than 3 characters.
        help.type(R.id.etEmail, "ivan@")
        help.tap(R.id.btnLogin)
        assertEquals(s.getString(R.string.failure_format), help.error(R.id.tilEmail))
        help.type(R.id.etEmail, a.email)
        help.tap(R.id.btnLogin)
        assertEquals(listOf(null, s.getString(R.string.cant_be_empty)), listOf(help.error(R.id.tilEmail), help.error(R.id.tilPwd)))
        help.type(R.id.etPwd, "ab")
        help.tap(R.id.btnLogin)
        assertEquals(s.getString(R.string.min_symbols, 3), help.error(R.id.tilPwd))

        // The reset link checks the email field on its own. An empty field gives a field error,
        // and an unknown address gives the server's message. A known address shows a confirmation
        // dialog and records the reset on the server.
        help.type(R.id.etEmail, "")
        help.tap(R.id.tvForgetPwd)
        assertEquals(s.getString(R.string.cant_be_empty), help.error(R.id.tilEmail))
        help.type(R.id.etEmail, "nobody@example.com")
        help.tap(R.id.tvForgetPwd)
        assertEquals("Користувача з таким email не знайдено", toastAfter(0))
        help.type(R.id.etEmail, a.email)
        help.tap(R.id.tvForgetPwd)
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals(s.getString(R.string.new_password_send), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertTrue(a.email in server.passwordResets)
    }

    @Test
    fun registrationValidatesPrefixesPhoneAndSignsUp() {
        val help = main().tab(R.id.help)
        help.tap(R.id.btnAuth)
        help.tap(R.id.btnRegistration)
        val s = help.shown
        // Focusing the empty phone field is expected to prefill it with +38.
        help.v<TextView>(R.id.etPhone).run { onFocusChangeListener.onFocusChange(this, true); assertEquals("+38", text.toString()) }
        assertEquals(s.getString(R.string.simple_phone), help.v<TextInputLayout>(R.id.tilPhone).hint)
        // A number typed without the prefix is expected to get +38 put in front of it.
        help.type(R.id.etPhone, "0501234567")
        assertEquals("+380501234567", help.v<TextView>(R.id.etPhone).text.toString())
        help.type(R.id.etPhone, "+38050")
        // Each row types a value into a field, then expects the given error on the given layout
        // after the button tap. Read in order, each row clears the previous error and the next
        // check fails further on, ending on the too-short +38050 phone.
        help.checkErrors(R.id.btnRegistration, listOf(
            listOf(R.id.etEmail, "a@b", R.id.tilEmail, s.getString(R.string.min_symbols, 5)),
            listOf(R.id.etEmail, "olena.example.com", R.id.tilEmail, s.getString(R.string.failure_format)),
            listOf(R.id.etEmail, "olena@example.com", R.id.tilPwd, s.getString(R.string.cant_be_empty)),
            listOf(R.id.etPwd, "pass123", R.id.tilPwd, s.getString(R.string.min_symbols, 8)),
            listOf(R.id.etPwd, "password1", R.id.tilName, s.getString(R.string.cant_be_empty)),
            listOf(R.id.etName, "Олена", R.id.tilPhone, s.getString(R.string.phone_symbols_count))
        ))
        help.type(R.id.etPhone, "+380501234567")
        help.tap(R.id.btnRegistration)
        // A successful sign-up is expected to return to Auth, store the full phone on the server
        // and keep the name in the local profile.
        waitFor { help.shown is Auth }
        assertEquals("+380501234567", server.accounts.first { it.email == "olena@example.com" }.phone)
        assertEquals("Олена", App.dataManager.loadLocalProfile()!!.name)
    }

    @Test
    fun profileInfoValidatesUpdatesAndLogsOut() {
        val a = account().also { signIn(it) }
        // A read status is seeded here so the test can show that logout clears it.
        App.dataManager.saveTicketReadStatus(5, true, 1L)
        val cab = main().tab(R.id.cabinet)
        cab.tap(R.id.llProfile)
        val s = cab.shown
        assertEquals(a.email, cab.v<TextView>(R.id.tvUserEmail).text.toString())
        cab.checkErrors(R.id.btnSaveData, listOf(
            listOf(R.id.etName, "Ів", R.id.tilName, s.getString(R.string.min_symbols, 3)),
            listOf(R.id.etName, "Петро Іваненко", R.id.tilPassword1, s.getString(R.string.cant_be_empty)),
            listOf(R.id.etPhone, "+390671112233", R.id.tilPhone, s.getString(R.string.phone_valid_start)),
            listOf(R.id.etPhone, "+380671112233", R.id.tilPassword1, s.getString(R.string.cant_be_empty)),
            listOf(R.id.etPassword1, "newpass123", R.id.tilPassword2, s.getString(R.string.cant_be_empty)),
            listOf(R.id.etPassword2, "newpass124", R.id.tilPassword2, s.getString(R.string.password_not_equals))
        ))
        cab.type(R.id.etPassword2, "newpass123")
        cab.tap(R.id.btnSaveData)
        assertEquals(s.getString(R.string.success), toastAfter(0))
        // The server-side account a is expected to hold the new name, phone and password.
        assertEquals(listOf("Петро Іваненко", "+380671112233", "newpass123"), listOf(a.name, a.phone, a.password))
        assertEquals("Петро Іваненко" to "+380671112233", App.dataManager.loadLocalProfile()!!.run { name to phone })

        cab.tap(R.id.btnLogOut)
        waitFor { cab.shown is Profile }
        assertNull(App.dataManager.loadLocalProfile())
        assertTrue(App.dataManager.loadTicketReadStatusList().isEmpty())
    }

    @Test
    fun errorBodiesShowMessageFirstThenDescriberErrors() {
        val f = main().tab(R.id.help).shown as BaseFragment
        f.onError(ResponseBody.create(null, """{"message":"Спершу повідомлення","errors":{"text":["Поле"]}}"""), null)
        assertEquals("Спершу повідомлення", ShadowToast.getTextOfLatestToast())
        f.onError(ResponseBody.create(null, """{"errors":{"phone":["Вкажіть телефон","Лише цифри"]}}"""), null)
        assertEquals("Вкажіть телефон\nЛише цифри", ShadowToast.getTextOfLatestToast())
        f.onError(ResponseBody.create(null, "<html>502 Bad Gateway</html>"), null)
        assertEquals(2, ShadowToast.shownToastCount())
    }
}
