package com.fennevia.novolume

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.provider.Settings
import com.android.billingclient.api.BillingClient
import com.google.firebase.ktx.Firebase
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Shared steps of the tests: the host's part for the service, the store's answer, the clock. */
object TestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()
    val prefs get() = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    private var connected: ServiceController<VolumeOverlayService>? = null

    /** The user enables the service in Accessibility settings and Android connects it. */
    fun connectOverlayService(): VolumeOverlayService {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(context, VolumeOverlayService::class.java).flattenToString())
        connected = Robolectric.buildService(VolumeOverlayService::class.java).create()
        return connected!!.get().also { it.onServiceConnected() }
    }

    /** Static state outlives a test in Robolectric's sandbox: each test starts from none. */
    fun reset() {
        connected?.destroy()
        connected = null
        BillingClient.ownedProducts.clear()
        Firebase.reset()
    }

    /** The store answers that this user owns premium. */
    fun ownPremium() {
        BillingClient.ownedProducts.add(MainBilling.PREMIUM_PRODUCT_ID)
    }

    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Idles the main looper until [done] holds, for work that hops to real threads (up to 20 s). */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(10)
            Thread.sleep(10)
        }
    }
}
