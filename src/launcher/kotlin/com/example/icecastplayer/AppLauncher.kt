package com.example.icecastplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: launches MainActivity under Robolectric with AndroidHost as Android, runs
 * the main looper for some seconds (-Dlauncher.seconds, 8 by default), writes the window to
 * target/screen.png and prints the text on screen. `mvn test -Dtest=AppLauncher`, see README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1100dp")
class AppLauncher {
    @Test
    fun start() {
        val host = AndroidHost()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host.runUntil(System.getProperty("launcher.seconds", "8").toLong() * 1000)
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screen (target/screen.png) ----\n" + textOnScreen(window).joinToString("\n"))
        host.shutdown()
    }

    private fun textOnScreen(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { textOnScreen(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
