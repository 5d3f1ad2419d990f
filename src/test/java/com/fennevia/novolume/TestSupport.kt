package com.fennevia.novolume

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.createBitmap
import com.android.billingclient.api.BillingClient
import com.google.firebase.ktx.Firebase
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Shared steps of the tests: the host's part for the service, the store's answer, the clock. */
object TestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Must name the same prefs file the app reads, or the tests' values never reach it.
     */
    val prefs get() = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    /**
     * Kept so that reset can destroy the service.
     */
    private var connected: ServiceController<VolumeOverlayService>? = null

    /** The user enables the service in Accessibility settings and Android connects it. */
    fun connectOverlayService(): VolumeOverlayService {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(context, VolumeOverlayService::class.java).flattenToString())
        // Built and created only; the connection call below takes the place of the system's.
        connected = Robolectric.buildService(VolumeOverlayService::class.java).create()
        return connected!!.get().also { it.onServiceConnected() }
    }

    /** Static state outlives a test in Robolectric's sandbox: each test starts from none. */
    fun reset() {
        // Destroyed first, while the service's window manager still exists.
        connected?.destroy()
        connected = null
        // Store ownership, Firebase state and a pending preset are static, so they are cleared
        // here.
        BillingClient.ownedProducts.clear()
        Firebase.reset()
        PresetTransfer.presetJson = null
    }

    /** The store answers that this user owns premium. */
    fun ownPremium() {
        BillingClient.ownedProducts.add(MainBilling.PREMIUM_PRODUCT_ID)
    }

    fun idle(millis: Long = 0) {
        // Advances the main looper's fake clock; with 0, only the tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Idles the main looper until [done] holds, for work that hops to real threads (20 s unless given). */
    fun waitFor(seconds: Long = 20, done: () -> Boolean) {
        // Uses wall-clock time, because the looper's clock is fake and only moves when idled.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(10)
            // Sleeping gives the real threads time to post their results.
            Thread.sleep(10)
        }
    }

    /** A finger goes down on [view] at (x1, y1), moves to (x2, y2) and lifts. */
    fun swipe(view: View, x1: Float, y1: Float, x2: Float, y2: Float) = listOf(
        Triple(MotionEvent.ACTION_DOWN, x1, y1), Triple(MotionEvent.ACTION_MOVE, x2, y2), Triple(MotionEvent.ACTION_UP, x2, y2)
    ).forEach { (action, x, y) -> view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0)) }

    /** Saves a left red, right blue picture as the dial background. */
    fun saveBackgroundPng() {
        val file = File(context.filesDir, "background.png")
        // Columns 0–9 are red and columns 10–19 are blue.
        val bitmap = createBitmap(20, 20).apply { eraseColor(Color.RED); for (x in 10 until 20) for (y in 0 until 20) setPixel(x, y, Color.BLUE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        prefs.edit().putString(VolumeDialView.PREF_DIAL_BACKGROUND_IMAGE_PATH, file.path).apply()
    }

    /** Whether [dial] draws the same pixels as a dial newly built from the saved prefs (NATIVE graphics). */
    fun dialShowsPrefs(dial: VolumeDialView): Boolean {
        // Side and volume are copied from the live dial; the fresh dial reads everything else from
        // the prefs, and 300 ms lets it load them.
        val fresh = VolumeDialView(dial.context).apply { isRightSide = dial.isRightSide; volume = dial.volume }
        idle(300)
        val (live, built) = listOf(dial, fresh).map { view ->
            createBitmap(dial.width, dial.height).also { view.layout(0, 0, dial.width, dial.height); view.draw(Canvas(it)) }
        }
        return live.sameAs(built)
    }
}
