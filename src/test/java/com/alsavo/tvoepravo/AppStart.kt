package com.alsavo.tvoepravo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alsavo.tvoepravo.views.MainActivity
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (not a test; run by `mvn -B test -Dtest=AppStart`): serves the sample content, starts the app from
 * its launcher activity, follows each screen it opens until MainActivity, prints what that shows and saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val main = follow(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, MainActivity::class.java) {
            println("screen: ${it.javaClass.simpleName}")
        }
        val root = main.window.decorView
        waitFor { texts(root).size > 3 }
        println("MainActivity shows: " + texts(root).joinToString(" | "))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-activity.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/main-activity.png")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
