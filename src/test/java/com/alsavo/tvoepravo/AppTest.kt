package com.alsavo.tvoepravo

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.alsavo.tvoepravo.views.MainActivity
import com.alsavo.tvoepravo.stubs.StandInServer
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Tests run the app against the stand-in server; it starts before each class's App is created. */
@RunWith(AppRunner::class)
abstract class AppTest {
    companion object {
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun serve() {
            server = StandInServer(File("stubs/server/sample-content.json")).start()
        }

        @AfterClass
        @JvmStatic
        fun stop() = server.shutdown()
    }

    /** Runs the main looper, while work on Rx's io threads goes on, until [done] holds (at most 15 s). */
    fun waitFor(done: () -> Boolean) {
        for (i in 0 until 300) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
        assertTrue("timed out", done())
    }

    /** Syncs the sample content into the app's database, as LoadingActivity does. */
    fun sync() {
        var step = 0
        var failure: Throwable? = null
        App.syncManager.sync().subscribe({ step = it }, { failure = it })
        waitFor { step == 7 || failure != null }
        // Step 7 is emitted on an io thread just before the last page is posted to the main thread to be saved.
        Thread.sleep(200)
        idle()
        failure?.let { throw it }
    }

    /** Starts [intent]'s activity and each activity it opens in turn until one of type [until]. */
    fun <T : Activity> follow(intent: Intent, until: Class<T>, each: (Activity) -> Unit = {}): T {
        var next: Intent? = intent
        var activity: Activity
        do {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next!!.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, next).setup().get()
            each(activity)
            if (until.isInstance(activity)) return until.cast(activity)!!
            val started = activity
            waitFor { shadowOf(started).peekNextStartedActivity() != null }
            next = shadowOf(started).nextStartedActivity
        } while (true)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

val MainActivity.host get() = supportFragmentManager.primaryNavigationFragment as NavHostFragment

/** The screen the selected tab shows. */
val MainActivity.screen: Fragment get() = host.childFragmentManager.primaryNavigationFragment!!

/** The list [id] laid out in full, so each row has its view. */
fun View.list(id: Int): RecyclerView = findViewById<RecyclerView>(id).also { it.measure(0, 0); it.layout(0, 0, 1080, 4000) }

fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView

fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id)?.text?.toString() }

/** A finger's tap on the view's centre, through the view's own touch handling (which performClick skips). */
fun View.touch() {
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
        dispatchTouchEvent(MotionEvent.obtain(0, 0, action, width / 2f, height / 2f, 0))
    idle()
}

fun RecyclerView.click(i: Int) {
    row(i).performClick()
    idle()
}

/** Lets an app handle [action] on [scheme] links, as a dialer, mail client or browser would. */
fun handle(action: String, scheme: String) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val c = ComponentName("handler.$scheme", "Handler")
    pm.addActivityIfNotPresent(c)
    pm.addIntentFilterForActivity(c, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
}
