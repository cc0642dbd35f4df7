/*
 * Checks which analytics events the app logs when a user picks a segment and then its first
 * category. ShadowAnalytics replaces FirebaseAnalytics.logEvent and appends each event name, with
 * its "type" parameter, to a shared list. The test clears that list after startup so only the two
 * taps are counted.
 */
package com.alsavo.tvoepravo.content

import com.alsavo.tvoepravo.*
import android.os.Bundle
import com.alsavo.tvoepravo.views.MainActivity
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Records what the app hands to Firebase Analytics, which has no Play services to send it to here. */
@Implements(FirebaseAnalytics::class)
class ShadowAnalytics {
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        events += name to params?.getString("type")
    }

    companion object {
        /**
         * Kept in the companion so every shadow instance and the test share one list. Nothing here
         * resets it between tests except the explicit clear.
         */
        val events = mutableListOf<Pair<String, String?>>()
    }
}

@Config(shadows = [ShadowAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class AnalyticsTest : AppTest() {
    @Test
    fun choosingASegmentAndItsCategoryLogsThem() {
        sync()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        ShadowAnalytics.events.clear()
        main.view.list(R.id.rvSegments).click(0)
        waitFor { main.nav.currentDestination?.id == R.id.level1 }
        main.view.list(R.id.rvItems).click(0)
        waitFor { main.nav.currentDestination?.id != R.id.level1 }
        assertEquals(listOf("select_segment" to "segment", FirebaseAnalytics.Event.SELECT_CONTENT to "segment",
            "select_level1" to "level1", FirebaseAnalytics.Event.SELECT_CONTENT to "level1"), ShadowAnalytics.events)
    }
}
