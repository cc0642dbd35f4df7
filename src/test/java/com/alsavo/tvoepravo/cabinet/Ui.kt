package com.alsavo.tvoepravo.cabinet

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.AppTest
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.views.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Syncs, starts MainActivity and selects [tab]. Not AppTest.sync(): its dispose on step 7 can drop the contacts save still queued. */
fun AppTest.mainOn(tab: Int): MainActivity {
    val step = AtomicInteger()
    App.syncManager.sync().subscribe({ step.set(it) }, { step.set(-1) })
    waitFor { step.get() == 7 }
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = tab
    idle()
    return main
}

val MainActivity.host get() = supportFragmentManager.primaryNavigationFragment as NavHostFragment
val MainActivity.screen: Fragment get() = host.childFragmentManager.primaryNavigationFragment!!
val MainActivity.destination get() = host.navController.currentDestination!!.id

fun View.list(id: Int): RecyclerView = findViewById<RecyclerView>(id).also { it.measure(0, 0); it.layout(0, 0, 1080, 4000) }
fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView
fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }
fun RecyclerView.click(i: Int) { row(i).performClick(); idle() }

/** Lets an app handle [action] on [scheme] links, as a dialer, mail client or browser would. */
fun handle(action: String, scheme: String) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val c = ComponentName("handler.$scheme", "Handler")
    pm.addActivityIfNotPresent(c)
    pm.addIntentFilterForActivity(c, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
}
