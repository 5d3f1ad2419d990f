package com.fennevia.novolume

import android.content.ComponentName
import android.graphics.Bitmap
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.createBitmap
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, Robolectric: launches MainActivity as Android would, prints the
 * texts on screen and writes target/screenshots/main.png; then does the host's part for the
 * overlay service (the user enables it, Android connects it), presses volume up and writes
 * target/screenshots/overlay.png. Run with `mvn -B -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the posted work so the views are laid out and filled before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        println("== MainActivity ==")
        printTexts(activity.window.decorView)
        screenshot(activity.window.decorView, "main.png")

        val context = RuntimeEnvironment.getApplication()
        // Marks this app's service as enabled, as the user would in Accessibility settings.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(context, VolumeOverlayService::class.java).flattenToString())
        val service = Robolectric.setupService(VolumeOverlayService::class.java)
        // The connection is called directly, in place of the system's call.
        service.onServiceConnected()
        service.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        // Advances the main looper 700 ms so the overlay's posted work runs before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700))
        println("== Overlay after volume up ==")
        printTexts(service.overlayView)
        screenshot(service.overlayView, "overlay.png")
    }

    private fun printTexts(view: View) {
        // Hidden views and everything under them are skipped.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }

    private fun screenshot(view: View, name: String) {
        // The view must already be laid out; a zero width or height makes the bitmap creation
        // throw.
        val bitmap = createBitmap(view.width, view.height)
        view.draw(android.graphics.Canvas(bitmap))
        // A relative path, resolved against the working directory.
        val file = File("target/screenshots", name).apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.path}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Exits with 1 unless every test passed, so exec:exec fails the build on a failure.
            System.exit(if (JUnitCore.runClasses(StartApp::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
