/*
 * Walks the hotline tab: MainActivity opens on it and the second segment is picked. The test
 * expects that segment's id to become the active one and navigation to move to its contacts list.
 * Contact taps are then checked before and after handle registers activities for dialling and
 * mailing.
 */
package com.alsavo.tvoepravo.cabinet

import com.alsavo.tvoepravo.*
import android.content.Intent
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.AppTest
import com.alsavo.tvoepravo.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HotlineTest : AppTest() {
    @Test
    fun pickSegmentListsItsContactsPhoneDialsOtherMails() {
        val main = mainOn(R.id.hotline)
        val segments = main.screen.requireView().list(R.id.rvSegments)
        assertEquals(listOf("Ветеранам", "Переселенцям", "Споживачам"), segments.texts(R.id.segment_text))
        segments.click(1)
        assertEquals("2", App.dataManager.segmentId)
        assertEquals(R.id.hotlineContacts, main.destination)
        val contacts = main.screen.requireView().list(R.id.rvItems)
        assertEquals(listOf("0 800 309 112", "idp@example.org"), contacts.texts(R.id.tvCall))

        contacts.click(0)
        // No activity answers ACTION_DIAL yet, so the tap is expected to show a toast instead of
        // starting anything.
        assertEquals(main.getString(R.string.toast_call_dial_not_found), ShadowToast.getTextOfLatestToast())
        handle(Intent.ACTION_DIAL, "tel")
        handle(Intent.ACTION_SENDTO, "mailto")
        contacts.click(0)
        shadowOf(main).nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL to "0 800 309 112", it.action to it.data!!.schemeSpecificPart) }
        contacts.click(1)
        // The mail row goes through a chooser, so the SENDTO intent is read from the chooser's
        // EXTRA_INTENT.
        shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .let { assertEquals(Intent.ACTION_SENDTO to "idp@example.org", it.action to it.data!!.schemeSpecificPart) }
    }
}
