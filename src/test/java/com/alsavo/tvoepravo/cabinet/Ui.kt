/*
 * Shared cabinet helpers. mainOn syncs, builds MainActivity and switches the bottom bar to a tab.
 * destination reads the id of the nav controller's current destination and fails if there is none.
 */
package com.alsavo.tvoepravo.cabinet

import com.alsavo.tvoepravo.AppTest
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.host
import com.alsavo.tvoepravo.idle
import com.alsavo.tvoepravo.views.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric


/** Syncs, starts MainActivity and selects [tab]. */
fun AppTest.mainOn(tab: Int): MainActivity {
    sync()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = tab
    idle()
    return main
}

val MainActivity.destination get() = host.navController.currentDestination!!.id

