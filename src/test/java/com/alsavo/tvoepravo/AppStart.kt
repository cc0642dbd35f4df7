package com.alsavo.tvoepravo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alsavo.tvoepravo.stubs.StandInServer
import com.alsavo.tvoepravo.views.MainActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (not a test, run by `mvn -B test -Dtest=AppStart`): serves the sample content, starts the app from
 * its launcher activity, follows each screen it opens until MainActivity, prints what that shows and saves a screenshot.
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    companion object {
        lateinit var server: StandInServer

        // Runs before the App is created, so its DataManager talks to the stand-in server.
        @BeforeClass
        @JvmStatic
        fun serve() {
            server = StandInServer(File("stubs/server/sample-content.json")).start()
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity
        do {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            println("screen: ${type.simpleName}")
            activity = Robolectric.buildActivity(type, intent).setup().get()
            var next = shadowOf(activity).nextStartedActivity
            for (i in 0 until 600) {
                if (next != null || activity is MainActivity) break
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
                next = shadowOf(activity).nextStartedActivity
            }
            intent = next ?: break
        } while (true)
        for (i in 0 until 20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        println("MainActivity shows: " + texts(root).joinToString(" | "))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-activity.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/main-activity.png")
        server.shutdown()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
