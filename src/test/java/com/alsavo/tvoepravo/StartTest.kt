/*
 * Two start-up checks. Launching SplashActivity with push extras must pass through LoadingActivity
 * to MainActivity, leaving the push stored and three segments synced. A creation date must be
 * shown in the default time zone.
 */
package com.alsavo.tvoepravo

import android.content.Intent
import com.alsavo.tvoepravo.data.models._toCreatedAt
import com.alsavo.tvoepravo.views.MainActivity
import com.alsavo.tvoepravo.views.splash.LoadingActivity
import com.alsavo.tvoepravo.views.splash.SplashActivity
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartTest : AppTest() {
    @Test
    fun splashStoresPushThenLoadingSyncsAndOpensMain() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
            .putExtra("model_type", "news").putExtra("id", "7").putExtra("segment_id", "1")
        val screens = mutableListOf<String>()
        follow(intent, MainActivity::class.java) { screens += it.javaClass.simpleName }
        assertEquals(listOf("SplashActivity", "LoadingActivity", "MainActivity"), screens)
        assertEquals("7", App.dataManager.push!!.id)
        assertEquals(3, App.dataManager.getSegments().size)
    }

    @Test
    fun datesAreShownInTheDeviceTimeZone() {
        val zone = DateTimeZone.getDefault()
        // What joda-time-android does when the device's zone changes.
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Kiev"))
        try {
            // In January that zone is two hours ahead of UTC, so 23:30 on the 1st becomes 01:30 on
            // the 2nd and the shown day rolls over.
            assertEquals("02.01.2024", "2024-01-01T23:30:00+0000"._toCreatedAt())
        } finally {
            // Restored even when the assertion fails, since the default zone is JVM-wide and later
            // tests would see it.
            DateTimeZone.setDefault(zone)
        }
    }
}
