package com.alsavo.tvoepravo.content

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.AppTest
import com.alsavo.tvoepravo.views.MainActivity
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

val app get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Runs App.syncManager.sync() to step 7 while the main looper turns (AppTest.sync() blocks the looper it needs). */
fun AppTest.syncNow() {
    var step = 0
    var error: Throwable? = null
    val d = App.syncManager.sync().subscribe({ step = it }, { error = it })
    waitFor { step == 7 || error != null }
    d.dispose()
    assertNull(error)
}

/** Requests the stand-in server got since the last call. */
fun taken(): List<RecordedRequest> =
    generateSequence { AppTest.server.server.takeRequest(0, TimeUnit.MILLISECONDS) }.toList()

fun List<RecordedRequest>.from(kind: String) =
    first { it.requestUrl.encodedPath() == "/api/$kind" }.requestUrl.queryParameter("updated_at_from")

val MainActivity.host get() = supportFragmentManager.primaryNavigationFragment as NavHostFragment
val MainActivity.nav get() = host.navController
val MainActivity.view: View get() = host.childFragmentManager.primaryNavigationFragment!!.requireView()

fun View.list(id: Int): RecyclerView = findViewById<RecyclerView>(id).also { it.measure(0, 0); it.layout(0, 0, 1080, 4000) }
fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map {
    findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString()
}
fun RecyclerView.click(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView.performClick()

/** Lets an app handle [action] on [scheme] links, as a dialer or browser would. */
fun handle(action: String, scheme: String) {
    val pm = shadowOf(app.packageManager)
    val c = ComponentName("handler.$scheme", "Handler")
    pm.addActivityIfNotPresent(c)
    pm.addIntentFilterForActivity(c, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
}
